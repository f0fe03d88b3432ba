/*
 * Launches the popup once per message type, passing the type as the "msg" extra, and checks the
 * text in its msg view.
 */
package com.pelrelio.teacher;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.pelrelio.iristeachercontrol.R;

import org.junit.Test;

public class PopupMsgTest extends AppTestBase {
    @Test
    public void eachMessageTypeShowsItsText() {
        // Each pair is a message type and the string resource the popup must show for it.
        int[][] messages = {{PopupMsg.MSG_TYPE_INVALIDMAIL, R.string.invalidemail}, {PopupMsg.MSG_TYPE_NOINTERNET, R.string.nointernetmsg},
                {PopupMsg.MSG_TYPE_INVALIDPIN, R.string.invalidpin}, {PopupMsg.MSG_TYPE_RESTOREPIN, R.string.restorepin}};
        for (int[] message : messages) {
            PopupMsg popup = launch(PopupMsg.class, new Intent(context, PopupMsg.class).putExtra("msg", message[0]));
            assertEquals(context.getString(message[1]), ((TextView) popup.findViewById(R.id.msg)).getText().toString());
        }
    }
}
