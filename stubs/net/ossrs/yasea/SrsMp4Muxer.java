// Replacement for yasea's SrsMp4Muxer (not served by any registry): the app only declares a field of this type
// and never creates one, so the type is all that is needed.
package net.ossrs.yasea;

/**
 * Empty class, whereas yasea's SrsMp4Muxer records streams to MP4 files.
 */
public class SrsMp4Muxer {
}
