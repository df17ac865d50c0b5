/*
 * Declares a target number (float or int), a duration, an end callback and a start call for an
 * implementing class.
 */
package com.cyvero.pinpai.views;

public interface IRiseNumber {
    public void withNumber(float num);

    public void withNumber(int num);

    public void setDuration(long duration);
    interface EndListener{
        public void onEndFinish();
    }
    public void setOnEndListener(EndListener callback);

    public void start() ;
}
