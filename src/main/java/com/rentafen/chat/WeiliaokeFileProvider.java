/*
 * Subclasses the support-library FileProvider without adding or overriding any behavior.
 */
package com.rentafen.chat;

import android.support.v4.content.FileProvider;

public class WeiliaokeFileProvider extends FileProvider {
}
