/*
 * Thin facade over OSCParameterUtil that also converts a property value into the type the camera
 * expects for that property id.
 */
package com.sydalix.unicorn.adapter;

public class UnicornAdapter {
	
	public static String changePropertyIdToKey(int propertyId)
	{
		return OSCParameterUtil.getKeyByPropertyId(propertyId);
	}

	public static int getPropertyIdByKey(String key){
		return OSCParameterUtil.getPropertyIdByKey(key);
	}

	public static int getCameraModeByValue(String value)
	{
		return OSCParameterUtil.getCaptureModeByValue(value);
	}

	/**
	 * Only String values are converted; any other object passes through unchanged, except a
	 * capture-mode Integer, which becomes a name. For example, 0xd81b with "100" becomes Integer
	 * 100, and 0xd81d with "0.5" becomes Float 0.5. A non-numeric string makes parseInt or valueOf
	 * throw NumberFormatException.
	 */
	public static Object transformationParameterValue(int propertyId , Object value){

		switch (propertyId){
			case 0xd81b:
			case 0xd81c:
			case 0xd81e:
			case 0x5012:
				if(value instanceof String)
				{
					value = Integer.parseInt((String) value);
				}
				break;
			case 0xd818:
			case 0xd819:
				if(value instanceof String)
				{
					value = Integer.parseInt((String) value);
				}
				break;
			case 0xd81d:
				if(value instanceof String){
					value = Float.valueOf((String)value);
				}
				break;
			case 0xd821:
				if(value instanceof String)
				{
					String photoValue = String.valueOf(value);
					// Any string other than PHOTO_FORMAT_JPG_INSETTING selects JPG_DNG_JSON.
					if(PresetTable.PHOTO_FORMAT_JPG_INSETTING.equals(photoValue)){
						value = PresetTable.JPG_JSON;
					}else {
						value = PresetTable.JPG_DNG_JSON;
					}

				}
				break;
			case 0xD605://sdk camera fps
				if(value instanceof String)
				{
					String videoValue = String.valueOf(value);
					// Any string other than Fps30InSetting selects FPS_120_4K.
					if(PresetTable.Fps30InSetting.equals(videoValue)){
						value = PresetTable.FPS_30_8K;
					}else {
						value = PresetTable.FPS_120_4K;
					}

				}
				break;
			case 0xd806:
				if(value instanceof String)
				{
					value = Integer.parseInt((String) value);
				}
				break;
			case 0xd81f:
				// This runs opposite to the other cases: an Integer code becomes its mode name,
				// and an unknown code yields null.
				if(value instanceof Integer){
					value = OSCParameterUtil.getCaptureModeByCode((Integer)value);
				}
				break;

		}

		return value;
	}
}
