package com.sydalix.meidacore.parser.filename;

/**
 * What the name of a camera media file tells about it. BasicInfo only carries it; nothing in the
 * SDK reads its parts yet.
 */
public class FileNameInfo {
}
