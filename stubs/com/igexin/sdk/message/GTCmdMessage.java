// Stand-in for Getui's command result.
package com.igexin.sdk.message;

public class GTCmdMessage {
}
