/* Stand-in for the Getui push SDK (not served here): the result of a push command; the app uses the type only. */
package com.igexin.sdk.message;

public class GTCmdMessage {
}
