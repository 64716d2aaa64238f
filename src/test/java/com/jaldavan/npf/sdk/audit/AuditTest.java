/*
 * Tests the audit calls against StandInServer: image upload, report types, violation types and
 * error reporting. Each test first completes a web sign-in. Each call's callback then completes a
 * CompletableFuture with a result and error pair, and the test waits on it by driving the main
 * looper.
 */
package com.jaldavan.npf.sdk.audit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jaldavan.npf.sdk.NPFError;
import com.jaldavan.npf.sdk.SignIn;
import com.jaldavan.npf.sdk.internal.config.ServerConfig;
import com.jaldavan.zara.stubs.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class AuditTest {
    /**
     * Runs before every test, so each test starts signed in, and a sign-in error fails the test
     * here instead of in the calls.
     */
    @Before
    public void signIn() throws Exception {
        assertNull(SignIn.webFlow().error);
    }

    /** Runs the main looper, where the answer is delivered, until it has come. */
    private static Object[] await(CompletableFuture<Object[]> answer) throws Exception {
        // Idling runs only what is already queued, so the loop sleeps briefly and idles again
        // until the callback has completed the future.
        while (!answer.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return answer.get();
    }

    private static Object[] reportTypes(String language) throws Exception {
        CompletableFuture<Object[]> answer = new CompletableFuture<>();
        // Index 0 holds the list and index 1 the error, which is the layout the tests below read.
        ReportType.getAsList(language, (types, error) -> answer.complete(new Object[] {types, error}));
        return await(answer);
    }

    @SuppressWarnings("unchecked")
    private static List<ViolationType> violationTypes(String language) throws Exception {
        CompletableFuture<Object[]> answer = new CompletableFuture<>();
        ViolationType.getAsList(language, (types, error) -> answer.complete(new Object[] {types, error}));
        return (List<ViolationType>) await(answer)[0];
    }

    @Test
    public void storesAnImageAndDescribesIt() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The image is a blank 7 by 3 PNG, so a width of 7 and a height of 3 in the answer can
        // only come from reading the image.
        ImageIO.write(new BufferedImage(7, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        CompletableFuture<Object[]> answer = new CompletableFuture<>();
        ImageData.storeImageData(png.toByteArray(), (image, error) -> answer.complete(new Object[] {image, error}));
        ImageData image = (ImageData) await(answer)[0];

        assertEquals(7, image.getWidth());
        assertEquals(3, image.getHeight());
        assertEquals("png", image.getFormat());
        // The returned URL must serve back exactly the uploaded bytes.
        try (InputStream served = new URL(image.getUrl()).openStream()) {
            assertArrayEquals(png.toByteArray(), served.readAllBytes());
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void reportTypesAreFilteredByLanguage() throws Exception {
        // Asking with en_US returns only the two types tagged en-US, in the order the server gives
        // them.
        List<ReportType> english = (List<ReportType>) reportTypes("en_US")[0];
        assertEquals(List.of("Spam", "Harassment"), english.stream().map(ReportType::getReportTypeName).collect(Collectors.toList()));
        assertTrue(english.stream().allMatch(type -> type.getLanguage().equals("en-US")));
        // A null language applies no filter and returns all four types.
        assertEquals(4, ((List<ReportType>) reportTypes(null)[0]).size());
    }

    @Test
    public void violationTypesCarryTheirDescriptions() throws Exception {
        assertEquals(List.of("他の人を不快にさせる名前です。", "他の人を不快にさせる画像です。"),
                violationTypes("ja_JP").stream().map(ViolationType::getViolationTypeDescription).collect(Collectors.toList()));
        // Without a language, all three violation types come back: one English and two Japanese.
        assertEquals(List.of("en-US", "ja-JP", "ja-JP"),
                violationTypes(null).stream().map(ViolationType::getLanguage).collect(Collectors.toList()));
    }

    @Test
    public void errorsCarryTheirTypeCodeAndBody() throws Exception {
        // After the restart the server is expected to answer 401 with its JSON body, and that body
        // must reach the caller unchanged inside an NPF_ERROR.
        StandInServer.stop();
        StandInServer.start();
        NPFError forgotten = (NPFError) reportTypes("en_US")[1];
        assertEquals(NPFError.ErrorType.NPF_ERROR, forgotten.getErrorType());
        assertEquals(401, forgotten.getErrorCode());
        assertEquals("{\"error\":\"unauthorized\"}", forgotten.getErrorMessage());

        String host = ServerConfig.getServerHost();
        // Port 1 on localhost normally has no listener, so the request fails to connect and gives
        // a NETWORK_ERROR with code 0. The finally block restores the process-wide host for later
        // tests.
        System.setProperty(ServerConfig.SERVER_HOST_PROPERTY, "localhost:1");
        try {
            NPFError unreachable = (NPFError) reportTypes("en_US")[1];
            assertEquals(NPFError.ErrorType.NETWORK_ERROR, unreachable.getErrorType());
            assertEquals(0, unreachable.getErrorCode());
        } finally {
            System.setProperty(ServerConfig.SERVER_HOST_PROPERTY, host);
        }

        // A null image fails at once with an exception, before any callback is involved.
        assertThrows(IllegalArgumentException.class, () -> ImageData.storeImageData(null, null));
    }
}
