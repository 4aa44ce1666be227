/*
 * Runs the Wi-Fi tab's probe against a real LAN and a local maker-lookup server. setUp clears the
 * neighbour cache for wlan0, pauses frame callbacks, reports a connection to the Office network
 * and builds MainActivity. The probe and the lookups run on other threads, so run alternates real
 * sleeps with advancing the paused main looper, letting their results be posted and drawn. probe
 * taps start, waits until the start layout gives way to a result panel, and returns the names the
 * list shows. Some tests subclass MakerLookupServer to change or hold its answers, and tearDown
 * stops any server a test started.
 */
package com.mellario.camerafind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mellario.camerafind.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import makerlookup.MakerLookupServer;

/**
 * The LAN probe and its maker lookups, the result panel's 完成, a Wi-Fi disconnect and onDestroy
 * while probing. Runs in the test LAN of stubs/lan.sh: a Hikvision camera, an Apple phone, a MAC
 * with no maker and one of 08:10:79, which MainActivity names itself.
 */
@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
    /**
     * The maker name the lookups give for the camera device; rows are matched on this exact text.
     */
    private static final String HIKVISION = "Hangzhou Hikvision Digital Technology Co.,Ltd.";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MakerLookupServer server;
    /**
     * Opened once by a test to let a held lookup continue; each test gets a fresh latch because
     * JUnit creates a new instance per test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * quoted runs on the server's threads, so the count is atomic.
     */
    private final AtomicInteger lookups = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        // Forget earlier answers, so that the probe itself must find the hosts.
        new ProcessBuilder("ip", "neigh", "flush", "dev", "wlan0").start().waitFor();
        // The probe's turning animations never end: frames run only when a test moves the clock.
        ShadowChoreographer.setPaused(true);
        // The SSID is passed with quotes, the way WifiManager reports it.
        Wifi.connect("\"Office\"");
        // setup runs create, start and resume, so the activity sees the connection from its first
        // state.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        if (server != null) {
            // Only tests that started a server have one to stop.
            server.stop();
        }
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void tap(int id) {
        view(id).performClick();
    }

    /** Runs the main looper, a frame at a time, while the other threads work. */
    private static void run(int frames) throws InterruptedException {
        for (int i = 0; i < frames; i++) {
            // The real sleep gives the probe and lookup threads time to post their work; idleFor
            // then runs everything due on the main looper and advances the paused choreographer by
            // one 17 ms frame.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
        }
    }

    /** Waits until the probe has ended, then lets the panels' animations run. */
    private void waitForResult() throws InterruptedException {
        // Gives up after 1000 frames, at least 20 s of sleeping, so a stuck probe fails on the
        // assertions instead of hanging.
        for (int i = 0; i < 1000 && view(R.id.normalLayout).getVisibility() == View.VISIBLE; i++) {
            run(1);
        }
        // Sixty frames, about a second of looper time, so the result panels finish their show
        // animations before they are checked.
        run(60);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private Set<String> probe() throws InterruptedException {
        tap(R.id.startProbeImage);
        waitForResult();
        // Only the keys are returned, so the comparison ignores row order.
        return rows().keySet();
    }

    /** The result list's rows by the name they show. */
    private Map<String, View> rows() {
        ViewGroup list = (ViewGroup) view(R.id.recyclerView);
        Map<String, View> rows = new HashMap<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Only rows the RecyclerView has laid out are children, so every row must fit within
            // the list's height to be seen; a second row with the same name replaces the first in
            // the map.
            rows.put(((TextView) row.findViewById(R.id.nameText)).getText().toString().trim(), row);
        }
        return rows;
    }

    private static Set<String> set(String... names) {
        return new HashSet<>(Arrays.asList(names));
    }

    @Test
    public void probeListsSuspiciousDevices() throws Exception {
        server = new MakerLookupServer().start();
        // Two of the LAN's devices are listed: the camera under its maker's name, and the MAC with
        // no maker as 无厂商信息; neither the phone nor the 08:10:79 device appears.
        assertEquals(set(HIKVISION, "无厂商信息"), probe());
        // The count in this text equals the number of rows.
        assertEquals("当前网络中探测出 2 个可疑设备", text(R.id.explanText));
        assertEquals(View.VISIBLE, view(R.id.haveResultLayout).getVisibility());
        // Once the probe ends, the spinner is hidden and the button label returns to 开始探测.
        assertEquals(View.INVISIBLE, view(R.id.progressBar).getVisibility());
        assertEquals("开始探测", text(R.id.startProbeText));
    }

    @Test
    public void tappedRowShowsThatDevice() throws Exception {
        server = new MakerLookupServer().start();
        probe();
        // Taps the row with no maker; the dialog must show that same device's IP and MAC, which
        // proves the tapped position maps back to the right Result.
        rows().get("无厂商信息").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("无厂商信息", ((TextView) dialog.findViewById(R.id.nameText)).getText().toString());
        assertEquals("IP：10.77.0.4", ((TextView) dialog.findViewById(R.id.ipText)).getText().toString());
        // The label uses a full-width colon, as ResultDialog.setData writes it.
        assertEquals("MAC：02:00:00:00:00:04", ((TextView) dialog.findViewById(R.id.macText)).getText().toString());
    }

    @Test
    public void completeGoesBackToTheProbeButton() throws Exception {
        server = new MakerLookupServer().start();
        probe();
        // 完成 hides both result panels and shows the start layout again.
        tap(R.id.completeText);
        assertEquals(View.VISIBLE, view(R.id.normalLayout).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.haveResultLayout).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.noResultLayout).getVisibility());
    }

    @Test
    public void tapsWhileProbingAreRefused() throws Exception {
        server = new MakerLookupServer().start();
        tap(R.id.startProbeImage);
        // The second tap arrives while the first probe is running and only raises the 当前正在探测
        // toast.
        tap(R.id.startProbeImage);
        assertEquals("当前正在探测", ShadowToast.getTextOfLatestToast());
        // Reset so the next check proves that the settings tap raised the toast itself.
        ShadowToast.reset();
        tap(R.id.settingLayout);
        assertEquals("当前正在探测", ShadowToast.getTextOfLatestToast());
        // Nothing was started, so the settings page stays closed while probing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The refused taps leave the running probe alone, and it still finds both devices.
        waitForResult();
        assertEquals("当前网络中探测出 2 个可疑设备", text(R.id.explanText));
    }

    @Test
    public void noAnsweringServiceShowsTheNoResultPanel() throws Exception {
        // No server is started, so every maker lookup fails and nothing is listed. The no-result
        // panel shows and the result panel is GONE here, while after 完成 it is only INVISIBLE.
        assertEquals(set(), probe());
        assertEquals(View.VISIBLE, view(R.id.noResultLayout).getVisibility());
        assertEquals(View.GONE, view(R.id.haveResultLayout).getVisibility());
    }

    @Test
    public void firstServiceReplyRules() throws Exception {
        // The override supplies the first service's reply for chosen OUIs, and super.quoted keeps
        // the default reply for the others.
        server = new MakerLookupServer() {
            @Override
            protected String quoted(String oui) throws IOException {
                // OUIs arrive as six upper-case hex digits without separators.
                switch (oui) {
                    case "A41437":
                        // A JSON array holding a single string, which becomes the maker name.
                        return "[\"Only one\"]";
                    case "000393":
                        return "{\"code\":0,\"manufacturer\":\"Antscam Technology\"}";
                    default:
                        // Every other OUI gets the server's usual reply, so the remaining devices
                        // act as in the default run.
                        return super.quoted(oui);
                }
            }
        }.start();
        // One quoted string gives the name; "antscam" is a camera; no quoted string is no maker,
        // but for 08:10:79.
        assertEquals(set("Only one", "摄像头", "无厂商信息"), probe());
    }

    @Test
    public void registryAnswersWhenTheFirstServiceFails() throws Exception {
        server = new MakerLookupServer() {
            @Override
            protected String quoted(String oui) throws IOException {
                // Every reply from the first service fails, so the names must come from the
                // registry, whose reply ResultBean reads.
                throw new IOException("dropped");
            }
        }.start();
        // The phone maker and 08:10:79 are left out here too.
        assertEquals(set(HIKVISION, "无厂商信息"), probe());
    }

    /** Starts a probe whose first lookup the server holds until release. */
    private void probeHeldAtFirstLookup() throws Exception {
        server = new MakerLookupServer() {
            @Override
            protected String quoted(String oui) throws IOException {
                // Counted before waiting, so the count shows that a lookup started even while it
                // is held.
                lookups.incrementAndGet();
                try {
                    // Holds for at most 10 s; when the wait times out, the default answer still
                    // follows.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                return super.quoted(oui);
            }
        }.start();
        tap(R.id.startProbeImage);
        // Runs frames until the first lookup arrives, at most 500 of them, so the probe has
        // reached its lookup phase before the test acts.
        for (int i = 0; i < 500 && lookups.get() == 0; i++) {
            run(1);
        }
    }

    @Test
    public void disconnectStopsTheProbe() throws Exception {
        probeHeldAtFirstLookup();
        // The disconnect broadcast arrives while the first lookup is held.
        Wifi.send(activity, Wifi.networkState(NetworkInfo.State.DISCONNECTED));
        // Released only after the disconnect, so the held lookup can finish but no later one
        // should start.
        release.countDown();
        run(50);
        // Still one, so the probe did not go on to the next device.
        assertEquals(1, lookups.get());
        assertEquals("开始探测", text(R.id.startProbeText));
        assertEquals(View.VISIBLE, view(R.id.normalLayout).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.progressBar).getVisibility());
        // With no Wi-Fi, the start button stays disabled.
        assertFalse(view(R.id.startProbeImage).isEnabled());
    }

    @Test
    public void destroyStopsTheLookups() throws Exception {
        probeHeldAtFirstLookup();
        // The activity is destroyed while the first lookup is still held.
        controller.pause().stop().destroy();
        release.countDown();
        // A real one-second wait gives the background threads time to make a further lookup if
        // they were still going to.
        Thread.sleep(1000);
        assertEquals(1, lookups.get());
    }
}
