/* Stand-in for the Getui push SDK (not served here): a notification message; the app uses the type only. */
package com.igexin.sdk.message;

public class GTNotificationMessage {
}
