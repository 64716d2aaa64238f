package com.jaldavan.npf.sdk.internal.impl.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jaldavan.npf.sdk.SignIn;
import com.jaldavan.zara.stubs.NativeSide;
import com.jaldavan.zara.stubs.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MembersAndVirtualCurrencyTest {
    /** Each test signs in to a new server, which has given the account no points yet. */
    @Before
    public void signIn() throws Exception {
        // The null-error check stops a test at setup if sign-in fails, rather than letting a
        // handler later report an unrelated error.
        StandInServer.stop();
        assertNull(SignIn.webFlow().error);
    }

    /** What native code received from the handler: the result JSON, with no error. */
    private static String result(Class<?> handler) throws Exception {
        NativeSide.Call call = NativeSide.await(handler);
        assertNull(call.error);
        return call.result;
    }

    /** The error JSON native code received from the handler, with no result. */
    private static JSONObject error(Class<?> handler) throws Exception {
        NativeSide.Call call = NativeSide.await(handler);
        assertNull(call.result);
        return new JSONObject(call.error);
    }

    private static int balance() throws Exception {
        // The point wallet result is a JSON array and only its first wallet is read. That wallet
        // must be pt-1, the id the rewards are exchanged against below.
        JSONObject wallet = new JSONArray(result(PointWalletEventHandler.class)).getJSONObject(0);
        assertEquals("pt-1", wallet.getString("pointInstantId"));
        return wallet.getInt("balance");
    }

    @Test
    public void missionGiftsAddTheirPointsOnce() throws Exception {
        // The daily mission list reports two missions, and m-1 is worth 30 points, which is the
        // amount the first gift adds to the balance.
        MissionEventHandler.getAll("daily".getBytes());
        JSONArray missions = new JSONArray(result(MissionEventHandler.class));
        assertEquals(2, missions.length());
        assertEquals("m-1", missions.getJSONObject(0).getString("missionId"));
        assertEquals(30, missions.getJSONObject(0).getInt("pointAmount"));

        MissionEventHandler.receiveAvailableGifts("m-1".getBytes());
        assertEquals(30, balance());
        // Claiming m-1 a second time leaves the balance at 30, so a gift pays out only once.
        MissionEventHandler.receiveAvailableGifts("m-1".getBytes());
        assertEquals(30, balance());
        // An unknown mission id comes back as a 404, and it arrives through the point wallet
        // handler, not the mission handler.
        MissionEventHandler.receiveAvailableGifts("m-9".getBytes());
        assertEquals(404, error(PointWalletEventHandler.class).getInt("errorCode"));

        // Signing in again keeps the account's state. m-2 adds 50 to make 80, and m-1 still does
        // not pay a second time.
        assertNull(SignIn.webFlow().error);
        MissionEventHandler.receiveAvailableGifts("m-2".getBytes());
        assertEquals(80, balance());
        MissionEventHandler.receiveAvailableGifts("m-1".getBytes());
        assertEquals(80, balance());
    }

    @Test
    public void rewardsSpendPoints() throws Exception {
        MissionEventHandler.getAll("daily".getBytes());
        result(MissionEventHandler.class);
        // m-2 alone gives 50. Spending 20 on r-1 then leaves 30.
        MissionEventHandler.receiveAvailableGifts("m-2".getBytes());
        assertEquals(50, balance());

        RewardEventHandler.getAll("shop".getBytes());
        JSONArray rewards = new JSONArray(result(RewardEventHandler.class));
        assertEquals(2, rewards.length());
        assertEquals(20, rewards.getJSONObject(0).getInt("price"));

        RewardEventHandler.exchangePoint("r-1".getBytes(), "pt-1".getBytes());
        assertEquals(30, balance());
        // The 30 points left are too few for r-2, so the exchange fails with a 409 of type
        // NPF_ERROR and no balance is delivered. The unknown r-9 gives 404.
        RewardEventHandler.exchangePoint("r-2".getBytes(), "pt-1".getBytes());
        JSONObject tooFew = error(PointWalletEventHandler.class);
        assertEquals("NPF_ERROR", tooFew.getString("errorType"));
        assertEquals(409, tooFew.getInt("errorCode"));
        RewardEventHandler.exchangePoint("r-9".getBytes(), "pt-1".getBytes());
        assertEquals(404, error(PointWalletEventHandler.class).getInt("errorCode"));
    }

    @Test
    public void virtualCurrencyWallets() throws Exception {
        VirtualCurrencyWalletEventHandler.getAll();
        JSONObject wallets = new JSONObject(result(VirtualCurrencyWalletEventHandler.class));
        assertEquals(120, wallets.getJSONObject("coin").getInt("balance"));
        assertEquals(5, wallets.getJSONObject("gem").getInt("balance"));
    }

    @Test
    public void purchasedSummariesOfADataType() throws Exception {
        // getAll(2) asks for the summaries of one data type. The result is an object keyed by
        // currency, and here it holds only coin.
        VirtualCurrencyPurchasedSummaryEventHandler.getAll(2);
        JSONObject summaries = new JSONObject(result(VirtualCurrencyPurchasedSummaryEventHandler.class));
        assertEquals(1, summaries.length());
        assertEquals(1200, summaries.getJSONObject("coin").getInt("purchasedAmount"));
    }

    @Test
    public void serverErrorReachesNativeCode() throws Exception {
        // After a restart the server no longer accepts the earlier sign-in, and the refused wallet
        // request reaches native code as a 401 of type NPF_ERROR.
        StandInServer.stop();
        StandInServer.start();
        VirtualCurrencyWalletEventHandler.getAll();
        JSONObject unauthorized = error(VirtualCurrencyWalletEventHandler.class);
        assertEquals("NPF_ERROR", unauthorized.getString("errorType"));
        assertEquals(401, unauthorized.getInt("errorCode"));
    }
}
