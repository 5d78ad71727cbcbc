/*
 * A small menu Activity, started for a result after a long press on a message or a conversation.
 * The caller passes position and type in the Intent. The chosen action comes back as
 * ChatActivity's copy or delete result code, with the same position attached so the caller knows
 * which item it applies to.
 */
package com.talvidex.nonghe.chat.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.talvidex.nonghe.chat.ChatActivity;
import com.talvidex.nonghe.chat.R;

/**
 * 长按消息或会话后的菜单。type 0 会话、2 语音只能删除，1 文本还可复制；选择结果带回 position。
 */
public class ContextMenu extends Activity {
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_context_menu);
        // A launch without a position gets -1, and -1 is what comes back.
        position = getIntent().getIntExtra("position", -1);
        int type = getIntent().getIntExtra("type", 0);
        View copy = findViewById(R.id.tv_menu_copy);
        // Only type 1 shows Copy; any other type, including the default 0 when none is passed,
        // leaves just Delete.
        copy.setVisibility(type == 1 ? View.VISIBLE : View.GONE);
        copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(ChatActivity.RESULT_CODE_COPY);
            }
        });
        findViewById(R.id.tv_menu_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(ChatActivity.RESULT_CODE_DELETE);
            }
        });
    }

    private void answer(int resultCode) {
        setResult(resultCode, new Intent().putExtra("position", position));
        finish();
    }
}
