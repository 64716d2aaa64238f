// Stand-in for the game's native code (not rebuilt here): Robolectric shadows of the cpp
// handlers' native callbacks. Each keeps what it received, so that a run can read it.
package com.jaldavan.zara.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jaldavan.npf.sdk.internal.impl.cpp.MissionEventHandler;
import com.jaldavan.npf.sdk.internal.impl.cpp.NintendoAccountAuthorizeEventHandler;
import com.jaldavan.npf.sdk.internal.impl.cpp.PointWalletEventHandler;
import com.jaldavan.npf.sdk.internal.impl.cpp.RewardEventHandler;
import com.jaldavan.npf.sdk.internal.impl.cpp.VirtualCurrencyPurchasedSummaryEventHandler;
import com.jaldavan.npf.sdk.internal.impl.cpp.VirtualCurrencyWalletEventHandler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

public final class NativeSide {
    /** What one callback received: the handler, the result JSON and the error JSON. */
    public static final class Call {
        public final Class<?> handler;
        public final String result;
        public final String error;

        Call(Class<?> handler, String result, String error) {
            this.handler = handler;
            this.result = result;
            this.error = error;
        }
    }

    private static final List<Call> calls = new ArrayList<>();

    private static synchronized void receive(Class<?> handler, String result, String error) {
        calls.add(new Call(handler, result, error));
    }

    public static synchronized void clear() {
        calls.clear();
    }

    /** Runs the main looper until the handler's callback has received something, and takes it. */
    public static Call await(Class<?> handler) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (NativeSide.class) {
                for (Call call : calls) {
                    if (call.handler == handler) {
                        calls.remove(call);
                        return call;
                    }
                }
            }
        }
        throw new AssertionError("native code received nothing from " + handler.getSimpleName());
    }

    @Implements(NintendoAccountAuthorizeEventHandler.class)
    public static class Authorize {
        @Implementation
        protected static void onAuthorizedByNintendoAccountCallback(String nintendoAccount, String npfError) {
            receive(NintendoAccountAuthorizeEventHandler.class, nintendoAccount, npfError);
        }
    }

    @Implements(MissionEventHandler.class)
    public static class Missions {
        @Implementation
        protected static void onRetrieveCallback(String jsonMissions, String jsonNPFError) {
            receive(MissionEventHandler.class, jsonMissions, jsonNPFError);
        }
    }

    @Implements(RewardEventHandler.class)
    public static class Rewards {
        @Implementation
        protected static void onRetrieveCallback(String jsonRewards, String jsonNPFError) {
            receive(RewardEventHandler.class, jsonRewards, jsonNPFError);
        }
    }

    @Implements(PointWalletEventHandler.class)
    public static class PointWallets {
        @Implementation
        protected static void onRetrieveCallback(String jsonPointWallets, String jsonNPFError) {
            receive(PointWalletEventHandler.class, jsonPointWallets, jsonNPFError);
        }
    }

    @Implements(VirtualCurrencyWalletEventHandler.class)
    public static class VirtualCurrencyWallets {
        @Implementation
        protected static void onRetrieveCallback(String jsonVirtualCurrencyWallets, String jsonNPFError) {
            receive(VirtualCurrencyWalletEventHandler.class, jsonVirtualCurrencyWallets, jsonNPFError);
        }
    }

    @Implements(VirtualCurrencyPurchasedSummaryEventHandler.class)
    public static class VirtualCurrencyPurchasedSummaries {
        @Implementation
        protected static void onRetrieveCallback(String purchaseSummarysJSON, String jsonNPFError) {
            receive(VirtualCurrencyPurchasedSummaryEventHandler.class, purchaseSummarysJSON, jsonNPFError);
        }
    }
}
