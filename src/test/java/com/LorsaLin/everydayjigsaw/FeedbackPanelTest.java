/*
 * Checks the feedback panel that MyActivity.showFeedbackPanel adds to the window's decor view. It
 * covers the panel's layout, the hint and text put into its edit field, and the native calls made
 * by its send and cancel buttons and by the keyboard send action. The panel is held in
 * m_feedbackPanel, hideFeedbackPanel detaches it, and the next show attaches the same object
 * again.
 */
package com.LorsaLin.everydayjigsaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowInputMethodManager;

public class FeedbackPanelTest extends AppTestBase {

    @Test
    public void thePanelShowsOverAModalViewAndHandsTheTextToNative() {
        MyActivity activity = launch().get();

        MyActivity.showFeedbackPanel("Tell us", "Draft");

        RelativeLayout panel = activity.m_feedbackPanel;
        assertSame(activity.getWindow().getDecorView(), panel.getParent());
        // Child 0 fills the panel in both directions, while child 1 is pinned to the bottom
        // centre.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, panel.getChildAt(0).getLayoutParams().height);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, panel.getChildAt(0).getLayoutParams().width);
        int[] rules = ((RelativeLayout.LayoutParams) panel.getChildAt(1).getLayoutParams()).getRules();
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.CENTER_HORIZONTAL]);
        EditText edit = activity.findViewById(R.id.feedback_panel_view_edit_text);
        assertEquals("Draft", edit.getText().toString());
        // The first argument becomes the hint and the second the starting text.
        assertEquals("Tell us", edit.getHint().toString());

        edit.setText("Great game");
        activity.findViewById(R.id.feedback_panel_view_send_button).performClick();
        activity.findViewById(R.id.feedback_panel_view_cancel_button).performClick();
        // Both buttons pass the field's current text, so cancel also carries what the user typed.
        assertEquals("[feedbackSend:Great game, feedbackCancel:Great game]", nativeCalls.toString());
    }

    @Test
    public void theKeyboardSendActionHidesTheKeyboardAndSends() {
        MyActivity activity = launch().get();
        MyActivity.showFeedbackPanel("Tell us", "Nice");
        EditText edit = activity.findViewById(R.id.feedback_panel_view_edit_text);
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is shown first so the test can check that the send action hides it.
        inputMethodManager.showSoftInput(edit, 0);
        ShadowInputMethodManager keyboard = shadowOf(inputMethodManager);
        assertTrue(keyboard.isSoftInputVisible());
        TextView.OnEditorActionListener listener = shadowOf(edit).getOnEditorActionListener();

        // A DONE action is not handled: the listener returns false and no call is made.
        assertFalse(listener.onEditorAction(edit, EditorInfo.IME_ACTION_DONE, null));
        assertTrue(nativeCalls.isEmpty());
        // SEND combined with IME_FLAG_NO_EXTRACT_UI still counts as send: the listener returns
        // true, hides the keyboard and sends the text.
        assertTrue(listener.onEditorAction(edit, EditorInfo.IME_ACTION_SEND | EditorInfo.IME_FLAG_NO_EXTRACT_UI, null));

        assertFalse(keyboard.isSoftInputVisible());
        assertEquals("[feedbackSend:Nice]", nativeCalls.toString());
    }

    @Test
    public void hidingDetachesThePanelAndTheNextShowReusesIt() {
        MyActivity activity = launch().get();
        MyActivity.showFeedbackPanel("Tell us", "Draft");
        RelativeLayout panel = activity.m_feedbackPanel;

        MyActivity.hideFeedbackPanel();
        assertNull(panel.getParent());
        MyActivity.showFeedbackPanel("Again", "Second");

        // The second show reuses the detached panel and replaces its text rather than building a
        // new one.
        assertSame(panel, activity.m_feedbackPanel);
        assertSame(activity.getWindow().getDecorView(), panel.getParent());
        assertEquals("Second", ((EditText) activity.findViewById(R.id.feedback_panel_view_edit_text)).getText().toString());
    }
}
