/*
 * Robolectric test of MyApplication's start-up. It checks what onCreate already did when
 * Robolectric created the application, then stores a user id and calls onCreate again.
 */
package com.draravex.nonghe.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.talvidex.nonghe.chat.bean.IMCon;
import com.talvidex.nonghe.chat.service.ChatService;
import com.talvidex.nonghe.chat.utils.SPUtils;
import com.umeng.message.PushAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @Test
    public void startGivesTheClientIdAndStartsChatOnlyForAStoredUser() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // The stored clientId must contain the push registration id and equal IMCon.clientId.
        String deviceToken = PushAgent.getInstance(app).getRegistrationId();
        String clientId = SPUtils.getString(app, "clientId", "");
        assertFalse(deviceToken.isEmpty());
        assertTrue(clientId.contains(deviceToken));
        assertEquals(clientId, IMCon.clientId);
        // With no "_id" stored, start-up starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        SPUtils.putString(app, "_id", "user-1");
        // A second onCreate, after a user id is stored, starts ChatService with action "login" and
        // the id in the "_id" extra.
        app.onCreate();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ChatService.class.getName(), service.getComponent().getClassName());
        assertEquals("login", service.getAction());
        assertEquals("user-1", service.getStringExtra("_id"));
    }
}
