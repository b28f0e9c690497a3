/*
 * Tests the MIDlet end to end: a loopback HTTP server plays the chat server, recording each
 * request as method, query and body and keeping the open GET response as the stream the tests
 * write packets to, while MicroEmulator runs the MIDlet headless. The helpers press keys and
 * commands through the emulator's display and poll the shared UiManager log, and all tests share
 * one running MIDlet, so later tests start from the state earlier ones leave.
 */
package com.ebuddy.messenger;

import static java.nio.charset.StandardCharsets.*;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.*;
import java.lang.reflect.Field;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.*;
import org.junit.*;
import org.junit.runners.MethodSorters;
import org.microemu.*;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;
import unnamed.*;

/** Runs the MIDlet in MicroEmulator and plays its server; the tests run in name order, exit last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessengerTest {

    /**
     * Filled by the server's threads and drained by next, one entry per request.
     */
    static final BlockingQueue<String> requests = new LinkedBlockingQueue<>();

    /**
     * Set on a server thread when the GET arrives and written from the test thread, hence
     * volatile.
     */
    static volatile OutputStream stream;

    static DisplayAccess display;

    static Canvas canvas;

    static Vector items;

    @BeforeClass
    public static void start() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            boolean get = exchange.getRequestMethod().equals("GET");
            // A GET answers chunked and stays open as the stream; a POST gets no body, and the
            // body "refused" gets 500 so a post can be made to fail.
            exchange.sendResponseHeaders(body.equals("refused") ? 500 : 200, get ? 0 : -1);
            if (get) {
                stream = exchange.getResponseBody();
            }
            // Recorded after the reply headers are sent, so a GET shows as "GET user=alice " with
            // an empty body after the space.
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery() + " " + body);
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        File jad = File.createTempFile("messenger", ".jad");
        // The MIDlet reads its server from the JAD, so a copy with 8080 replaced by the chosen
        // free port points it here.
        Files.writeString(jad.toPath(), Files.readString(Path.of("messenger.jad"))
                .replace("8080", "" + server.getAddress().getPort()));
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad.getPath(),
                "com.ebuddy.messenger.AppMIDlet"});
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        canvas = UiManager.getInstance().getCanvas();
        items = UiManager.getInstance().items;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for up to 100 tries, about five seconds, then fails unless the
        // condition holds.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    static void send(String packet) throws IOException {
        // ISO-8859-1 maps each char to one byte, so packets written here reach the reader byte for
        // byte.
        stream.write(packet.getBytes(ISO_8859_1));
        stream.flush();
    }

    static void shows(String line) throws InterruptedException {
        waitFor(() -> items.contains(line));
    }

    static String next() throws InterruptedException {
        // Returns null after two seconds with no request, which the assertNull checks use to prove
        // nothing was posted.
        return requests.poll(2, TimeUnit.SECONDS);
    }

    static ComposeBox open(int keyCode) throws InterruptedException {
        display.keyPressed(keyCode);
        waitFor(() -> display.getCurrent() instanceof ComposeBox);
        return (ComposeBox) display.getCurrent();
    }

    /** Presses Send or Back, and waits for the canvas to come back in full-screen mode. */
    static void press(String label) throws InterruptedException {
        for (Object ui : display.getCurrentUI().getCommandsUI()) {
            Command command = ((CommandUI) ui).getCommand();
            if (command.getLabel().equals(label)) {
                display.commandAction(command, display.getCurrent());
            }
        }
        waitFor(() -> display.getCurrent() == canvas && display.isFullScreenMode());
    }

    @Test
    public void aMessageIsShownAndRepliedTo() throws Exception {
        assertEquals("GET user=alice ", next());
        assertSame(canvas, display.getCurrent());
        display.keyPressed('h');
        Thread.sleep(300);
        // Before any message there is nothing to reply to, so a typed key leaves the canvas up.
        assertSame("no message to reply to yet", canvas, display.getCurrent());

        send("#from=bob;text=caf%C3%A9+it%60s+me;\n");
        shows("bob: caf\u00e9 it's me");
        ComposeBox box = open('h');
        Field ticker = ComposeBox.class.getDeclaredField("ticker");
        ticker.setAccessible(true);
        assertEquals("bob", ((Ticker) ticker.get(box)).getString());
        assertEquals("h", box.getString());
        box.setString("hi bob");
        press("Send");
        assertEquals("POST user=alice&to=bob hi bob", next());
        shows("> bob: hi bob");

        // FIRE opens a reply with no typed character; Back then sends nothing.
        open(canvas.getKeyCode(Canvas.FIRE)).setString("unsent");
        press("Back");
        assertNull(next());
    }

    @Test
    public void bLinesAndPicturesAreShown() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        send("bob: away\n#from=bob;length=" + png.size() + ";\n");
        stream.write(png.toByteArray());
        send("#from=bob;length=0;\nafter the picture\n");
        shows("after the picture");
        int n = items.size();
        // The length=0 packet must add nothing: the last four items are the line, the label, the
        // picture and the closing line.
        assertEquals(List.of("bob: away", "bob:"), items.subList(n - 4, n - 2));
        assertEquals(3, ((Image) items.get(n - 2)).getWidth());
    }

    @Test
    public void cDraftIsSavedBySendOnly() throws Exception {
        ComposeBox box = open(-6);
        assertEquals("", box.getString());
        box.setString("later");
        press("Send");
        open(-6).setString("changed");
        press("Back");
        assertEquals("later", open(-6).getString());
        press("Back");
        assertNull(next());
    }

    @Test
    public void dStatusIsPostedBySendOnly() throws Exception {
        open(-7).setString("busy");
        press("Back");
        ComposeBox box = open(-7);
        assertEquals(420, box.getMaxSize());
        box.setString("away");
        press("Send");
        assertEquals("POST user=alice away", next());
        assertNull(next());
    }

    @Test
    public void eConnectionLostIsShownWhenTheStreamEndsOrAPostFails() throws Exception {
        items.clear();
        byte[] input = "#from=carol;text=x+y%C3%A9;c=3\n".getBytes(ISO_8859_1);
        // A reader over a fixed buffer with no connection; the buffer's end must show the
        // connection-lost text after the decoded message.
        new ProtocolReader(new ByteArrayInputStream(input), AppMIDlet.getInstance().controller, null).start(false);
        assertEquals(List.of("carol: x y\u00e9", "Connection lost"), items);
        // The server answers this body with 500, so the failed post adds a third item.
        open(-7).setString("refused");
        press("Send");
        waitFor(() -> items.size() == 3);
        assertEquals("Connection lost", items.get(2));
        items.clear();
    }

    @Test
    public void zExitEndsTheReaderQuietly() throws Exception {
        MIDletBridge.getMIDletAccess().destroyApp(true);
        try {
            // The write may fail once the stream is closed; either way nothing may reach the log,
            // which the previous test left empty.
            send("after exit\n");
        } catch (IOException e) {
        }
        Thread.sleep(500);
        assertTrue(items.isEmpty());
    }
}
