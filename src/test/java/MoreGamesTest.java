/*
 * Writes a copy of the test descriptor with three store properties added, starts the app with it,
 * and swaps the emulator host for a proxy that records platformRequest URLs. The link is then
 * opened from the main menu and from the exit splash, one request each time.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

// With the descriptor's store properties the main menu and the exit splash offer the
// more-games link, and confirming asks the platform to open its URL.
public class MoreGamesTest {
    /**
     * Static so that the anonymous handler can add to it; it collects each URL the app asks the
     * platform to open.
     */
    static final List<String> requests = new ArrayList<String>();

    @Test
    public void theLinkFromTheMenuAndFromTheExitSplashOpensTheUrl() throws Exception {
        File jad = new File("target/moregames.jad");
        String text = new String(Files.readAllBytes(new File("target/test.jad").toPath()), "UTF-8");
        FileWriter out = new FileWriter(jad);
        // The doubled backslash writes a Unicode escape into the file, and the label assertion
        // expects it resolved to a plain letter.
        out.write(text.trim() + "\nC2M-BuySetup: menu,exit\nC2M-URL-en-GB: http://localhost/more\nC2M-Label-en-GB: Even More \\u0047ames\n");
        out.close();
        GameHarness.start(jad.getPath(), "memory");
        final MicroEmulator host = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {MicroEmulator.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getName().equals("platformRequest")) {
                    requests.add((String) args[0]);
                    // Returning false tells the app that the MIDlet need not exit before the
                    // request is served; every other call goes to the real host.
                    return Boolean.FALSE;
                }
                return method.invoke(host, args);
            }
        }));
        GameApp app = GameHarness.app;
        GameMenuScreen menu = app.menu;
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitFor(() -> menu.state == 4, 5000);
        GameHarness.press(GameHarness.RIGHT_SOFT);

        OptionList items = menu.mainMenu.getList();
        // The link sits second to last in the main menu under command 41, a command ExitTest finds
        // absent without these properties.
        assertEquals(41, items.values[items.getCount() - 2]);
        assertEquals("Even More Games", items.labels[items.getCount() - 2].getText());
        GameHarness.choose(41);
        assertEquals(6, menu.confirmState);
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals(1, requests.size());
        assertEquals("http://localhost/more", requests.get(0));

        // The exit splash offers the link on the left soft key.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.choose(2);
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals(7, menu.confirmState);
        // On the exit splash, the left soft key carries the link label, where ExitTest finds none.
        assertEquals("Even More Games", app.softKeys[0]);
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals(2, requests.size());
    }
}
