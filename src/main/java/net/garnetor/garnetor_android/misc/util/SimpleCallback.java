/*
 * Callback with no payload that reports only whether an operation failed or succeeded.
 */
package net.garnetor.garnetor_android.misc.util;

public interface SimpleCallback {
  void onFailure();
  void onSuccess();
}
