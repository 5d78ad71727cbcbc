// Stand-in for the Umeng push SDK's message: carries the custom message text.
package com.umeng.message.entity;

public class UMessage {
    public String custom;
}
