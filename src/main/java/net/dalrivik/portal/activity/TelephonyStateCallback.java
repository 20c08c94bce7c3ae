/*
 * Empty TelephonyCallback registered by the download activity on API 31 and later.
 */
package net.dalrivik.portal.activity;

import android.telephony.TelephonyCallback;

final class TelephonyStateCallback extends TelephonyCallback {
}
