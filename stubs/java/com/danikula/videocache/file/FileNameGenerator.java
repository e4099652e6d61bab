package com.danikula.videocache.file;

/**
 * Stand-in for com.danikula:videocache (served in no version): names the cache file of a URL.
 */
public interface FileNameGenerator {
    String generate(String url);
}
