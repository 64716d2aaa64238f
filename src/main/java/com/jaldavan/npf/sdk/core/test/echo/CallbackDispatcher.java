/*
 * Echo helpers for bridge tests. Each method calls the given Kotlin function once, at once on the
 * caller's thread, with its profanity-word arguments in parameter order. This lets a test check
 * that two, three or four objects survive a round trip.
 */
package com.jaldavan.npf.sdk.core.test.echo;

import com.jaldavan.npf.sdk.audit.ProfanityWord;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.functions.Function4;

/**
 * Test service for the bridge: each echo hands the same objects, in the same order, to the callback.
 */
public final class CallbackDispatcher {

    public static void echo2(ProfanityWord p1, ProfanityWord p2, Function2<ProfanityWord, ProfanityWord, Unit> callback) {
        callback.invoke(p1, p2);
    }

    public static void echo3(ProfanityWord p1, ProfanityWord p2, ProfanityWord p3,
                             Function3<ProfanityWord, ProfanityWord, ProfanityWord, Unit> callback) {
        callback.invoke(p1, p2, p3);
    }

    public static void echo4(ProfanityWord p1, ProfanityWord p2, ProfanityWord p3, ProfanityWord p4,
                             Function4<ProfanityWord, ProfanityWord, ProfanityWord, ProfanityWord, Unit> callback) {
        callback.invoke(p1, p2, p3, p4);
    }
}
