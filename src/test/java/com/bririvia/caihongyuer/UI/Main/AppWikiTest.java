package com.bririvia.caihongyuer.UI.Main;

import static com.bririvia.caihongyuer.AppStart.text;
import static com.bririvia.caihongyuer.UI.Main.VaccineKnowledgeTest.viewWithText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bririvia.caihongyuer.AppStart;
import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.SharedViews.TextureVideoViewWithCallBack;
import com.bririvia.caihongyuer.standin.StandInBackend;
import com.tencent.mm.opensdk.openapi.StandInWXAPI;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import bririvia.xinqing.caihongyuer.wxapi.WXEntryActivity;

/** The knowledge wiki: list, audio and video articles, playlist, share, deep link. */
@RunWith(RobolectricTestRunner.class)
public class AppWikiTest {
    @ClassRule public static final StandInBackend backend = new StandInBackend();

    /**
     * Must match the audio address of the article the backend serves, because the shadow player
     * looks up media info by data source.
     */
    private static final String AUDIO = "https://media.wiki.example/audio/9002.mp3";

    @After
    public void tearDown() {
        // Both are static, so they are reset for the next test.
        StandInWXAPI.setWXAppInstalled(false);
        backend.server().reset();
    }

    @Test
    public void listsOpensPlaysAudioWithPlaylistAndShares() {
        // 180000 ms with no preparation delay, which the player shows as "03:00".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AUDIO), new ShadowMediaPlayer.MediaInfo(180_000, 0));
        AppWikiActivity wiki = openWiki();
        RecyclerView list = wiki.findViewById(R.id.recycler_view);
        AppStart.idleUntil(() -> viewWithText(list, "新生儿疫苗接种须知") != null);
        assertEquals("28", ((TextView) wiki.findViewById(R.id.vip_days_remain_amount)).getText().toString());
        assertNotNull(viewWithText(list, "孕期必听"));

        // Clicks the row, the list's direct child, not the title view inside it.
        View row = rowOf(list, viewWithText(list, "新生儿疫苗接种须知"));
        row.performClick();
        AppWikiPlayer player = AppStart.reach(wiki, AppWikiPlayer.class);
        AppStart.idleUntil(() -> "新生儿疫苗接种须知".equals(text(player, R.id.wiki_title)));
        // Opening the row fetches article 9002 by its cid.
        assertEquals("9002", backend.server().lastRequest("/apijson/knowledge_content_v2").queryParameter("cid"));
        assertEquals(View.VISIBLE, player.findViewById(R.id.wiki_audio_player_layout).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.post_media_layout_card).getVisibility());

        player.findViewById(R.id.play_audio).performClick();
        AppStart.idleUntil(() -> "03:00".equals(text(player, R.id.wiki_audio_duration)));
        assertEquals(R.drawable.ic_pause_blue, drawableOf(player, R.id.play_audio));

        View seekBar = player.findViewById(R.id.wiki_custom_seekbar_layout);
        int[] at = new int[2];
        seekBar.getLocationInWindow(at);
        // Touches halfway across the seek bar. Half of 3:00 is 1:30, so the position must start
        // with "01:3". The x passed is in window coordinates, offset by the bar's position.
        touch(seekBar, at[0] + seekBar.getWidth() / 2f);
        AppStart.idleUntil(() -> text(player, R.id.wiki_current_play_position).startsWith("01:3"));
        assertTrue(text(player, R.id.wiki_current_play_position).startsWith("01:3"));

        player.findViewById(R.id.wiki_view_playlist).performClick();
        View playlist = player.findViewById(R.id.wiki_play_list_linear_layout);
        viewWithText(playlist, "如何给宝宝冲奶粉").performClick();
        // A playlist pick fetches article 9003 and starts it playing.
        AppStart.idleUntil(() -> "9003".equals(backend.server().lastRequest("/apijson/knowledge_content_v2").queryParameter("cid")));
        AppStart.idleUntil(() -> drawableOf(player, R.id.play_audio) == R.drawable.ic_pause_blue);
        // 0.3 is the dimmed opacity of the next button.
        assertEquals(0.3f, player.findViewById(R.id.wiki_play_next).getAlpha(), 0.01f);

        // Sharing to a WeChat chat opens the WeChat entry activity only while WeChat is reported
        // as installed.
        StandInWXAPI.setWXAppInstalled(true);
        player.findViewById(R.id.share_wiki).performClick();
        player.findViewById(R.id.share_wechat_chat).performClick();
        AppStart.reach(player, WXEntryActivity.class);
    }

    @Test
    public void playsVideoFullScreenAndBackKeepingTheSoundSetting() {
        String video = "https://media.wiki.example/video/9101.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        // The article answer becomes a type-3 video, overriding the backend's own data, and its
        // duration matches the 60000 ms media info.
        backend.server().answer("/apijson/knowledge_content_v2", "{\"code\":0,\"msg\":\"成功\",\"data\":{\"id\":9101,\"type\":3,"
                + "\"title\":\"宝宝洗澡的正确方法\",\"updatetime\":\"2024-02-20\",\"readcount\":\"3022\",\"img\":\"https://img.wiki.example/wiki/9101.png\","
                + "\"video\":\"" + video + "\",\"width\":640,\"height\":360,\"duration\":60000,\"content\":\"<p>水温保持在38℃左右。</p>\"}}");
        AppWikiActivity wiki = openWiki();
        RecyclerView list = wiki.findViewById(R.id.recycler_view);
        AppStart.idleUntil(() -> list.getAdapter() != null);
        // Scrolls so that the video article's row is laid out before searching for its title.
        list.scrollToPosition(4);
        AppStart.idleUntil(() -> viewWithText(list, "宝宝洗澡的正确方法") != null);
        rowOf(list, viewWithText(list, "宝宝洗澡的正确方法")).performClick();
        AppWikiPlayer player = AppStart.reach(wiki, AppWikiPlayer.class);
        AppStart.idleUntil(() -> "宝宝洗澡的正确方法".equals(text(player, R.id.wiki_title)));
        assertEquals(View.VISIBLE, player.findViewById(R.id.post_media_layout_card).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.wiki_audio_player_layout).getVisibility());

        TextureVideoViewWithCallBack inline = player.findViewById(R.id.player_view);
        player.findViewById(R.id.playStatus).performClick();
        AppStart.idleUntil(inline::isPlaying);
        assertTrue(inline.isPlaying());
        // Playback starts with the mute icon, meaning sound is off.
        assertEquals(R.drawable.ic_mute_white, drawableOf(player, R.id.mute_or_un_mute_video));

        player.findViewById(R.id.mute_or_un_mute_video).performClick();
        assertEquals(R.drawable.ic_speaker_white, drawableOf(player, R.id.mute_or_un_mute_video));

        // The full-screen controls must show the same unmuted state as the inline player.
        player.findViewById(R.id.open_full_screen).performClick();
        View fullScreen = player.findViewById(R.id.social_feeds_video_full_screen);
        assertEquals(View.VISIBLE, fullScreen.getVisibility());
        AppStart.settle();
        ImageView fullScreenSound = fullScreen.findViewById(R.id.mute_or_un_mute_video);
        assertEquals(R.drawable.ic_speaker_white, shadowOf(fullScreenSound.getDrawable()).getCreatedFromResId());

        // The first back only leaves full screen, and inline playback continues. The second back
        // finishes the player.
        player.onBackPressed();
        AppStart.settle();
        assertFalse(player.isFinishing());
        assertEquals(View.GONE, fullScreen.getVisibility());
        assertTrue(inline.isPlaying());
        player.onBackPressed();
        assertTrue(player.isFinishing());

        // The sound choice persists in appDataStore, so a new player opened by deep link starts
        // with the speaker icon.
        assertTrue(AppStart.app().appDataStore.getBoolean("auto_play_videos_with_sound", false));
        AppWikiPlayer again = Robolectric.buildActivity(AppWikiPlayer.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("caihongyuer://wiki?cid=9101"))).setup().get();
        // Waits for both the video card and the sound icon, which are set after the article loads.
        AppStart.idleUntil(() -> again.findViewById(R.id.post_media_layout_card).getVisibility() == View.VISIBLE
                && ((ImageView) again.findViewById(R.id.mute_or_un_mute_video)).getDrawable() != null);
        assertEquals(R.drawable.ic_speaker_white, drawableOf(again, R.id.mute_or_un_mute_video));
    }

    @Test
    public void opensFromADeepLinkWhereTheFirstArticleHasNoPrevious() {
        // Article 9001 opened by deep link has no previous article, so previous is dimmed and only
        // toasts, while next is fully opaque.
        AppWikiPlayer player = Robolectric.buildActivity(AppWikiPlayer.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("caihongyuer://wiki?cid=9001"))).setup().get();
        AppStart.idleUntil(() -> !text(player, R.id.wiki_title).isEmpty());
        assertEquals("9001", backend.server().lastRequest("/apijson/knowledge_content_v2").queryParameter("cid"));
        assertEquals(0.3f, player.findViewById(R.id.wiki_play_previous).getAlpha(), 0.01f);
        player.findViewById(R.id.wiki_play_previous).performClick();
        assertEquals("当前已是首篇啦", ShadowToast.getTextOfLatestToast());
        assertEquals(1f, player.findViewById(R.id.wiki_play_next).getAlpha(), 0.01f);
    }

    @Test
    public void anOpeningWithoutArticleClosesAndARefusedArticleSaysWhy() {
        // A player opened with no article id finishes at once.
        AppWikiPlayer nothing = Robolectric.buildActivity(AppWikiPlayer.class).setup().get();
        assertTrue(nothing.isFinishing());

        // A refusal with a non-zero code shows its msg as a toast and leaves the root fully
        // transparent.
        backend.server().answer("/apijson/knowledge_content_v2", "{\"code\":1,\"msg\":\"文章已下架\"}");
        AppWikiPlayer refused = Robolectric.buildActivity(AppWikiPlayer.class,
                new Intent(AppStart.app(), AppWikiPlayer.class).putExtra("id", "9009")).setup().get();
        AppStart.idleUntil(() -> "文章已下架".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("文章已下架", ShadowToast.getTextOfLatestToast());
        assertEquals(0f, refused.findViewById(R.id.rootLayout).getAlpha(), 0.01f);
    }

    /** From the start, logged in: the home screen's wiki shortcut. */
    private static AppWikiActivity openWiki() {
        AppStart.logIn("30001", "token-30001");
        AppStart.grantStartRequests();
        HomeActivity home = AppStart.startFromSplash();
        home.findViewById(R.id.app_wiki).performClick();
        return AppStart.reach(home, AppWikiActivity.class);
    }

    private static void touch(View view, float rawX) {
        long now = SystemClock.uptimeMillis();
        // A lone ACTION_DOWN at height 5 with the given x. The test relies on the seek bar acting
        // on the down event without a following up.
        MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, rawX, 5, 0);
        view.dispatchTouchEvent(event);
        // Returns the event to its pool once dispatched.
        event.recycle();
    }

    private static View rowOf(RecyclerView list, View child) {
        View view = child;
        // The child must lie inside the list; otherwise the climb passes the list and the cast
        // fails.
        while (view.getParent() != list) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static int drawableOf(android.app.Activity activity, int id) {
        // Compares icons by the resource they were created from, which the tests match against
        // drawable ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

}
