package com.mivorio.dev847738.app989449;

/** Reads the dates of feeds and lists, and writes them as text. */
public final class DateParser {
    private DateParser() {
    }
}
