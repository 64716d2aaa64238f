package com.jaldavan.npf.sdk.internal.bridge.model;

import com.jaldavan.npf.sdk.audit.ProfanityWord;

/**
 * Converts the SDK's models to and from the messages that cross the Unity bridge.
 */
public final class TransformKt {

    public static ProfanityWord toNpfObject(com.jaldavan.npf.sdk.internal.bridge.protobuf.ProfanityWord proto) {
        return new ProfanityWord(proto.getWord());
    }

    public static com.jaldavan.npf.sdk.internal.bridge.protobuf.ProfanityWord toProtoObject(ProfanityWord profanityWord) {
        return com.jaldavan.npf.sdk.internal.bridge.protobuf.ProfanityWord.newBuilder()
                .setWord(profanityWord.getWord())
                .build();
    }
}
