/*
 * Relays one four-argument echo call. execute turns each non-null payload into a ProfanityWord by
 * protobuf parsing followed by TransformKt.toNpfObject, then calls CallbackDispatcher.echo4 with
 * the four values and an Echo4Callback tied to this instance. Invoking that callback runs
 * onComplete, which maps the results back with toProtoObject and delivers them, with callbackId,
 * through bridgeCore.executeCommand. All state is final and set in the constructor, so one
 * instance serves a single call.
 */
package com.jaldavan.npf.sdk.internal.bridge.unity;

import com.google.protobuf.InvalidProtocolBufferException;
import com.jaldavan.npf.sdk.audit.ProfanityWord;
import com.jaldavan.npf.sdk.core.test.echo.CallbackDispatcher;
import com.jaldavan.npf.sdk.internal.bridge.model.TransformKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.FunctionReference;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KDeclarationContainer;

public final class ProtobufTestServiceEcho4 {
    private final String callbackId;
    /**
     * Serialized protobuf ProfanityWord messages, each optional; a null entry becomes a null
     * argument to echo4, and positions are kept through the round trip.
     */
    private final byte[] payload1;
    private final byte[] payload2;
    private final byte[] payload3;
    private final byte[] payload4;
    private final BridgeCore bridgeCore;

    public ProtobufTestServiceEcho4(String callbackId, byte[] payload1, byte[] payload2, byte[] payload3, byte[] payload4) {
        // The mask 32 with a null bridge makes the next constructor evaluate (32 & 32) != 0 as
        // true and store BridgeCore.INSTANCE.
        this(callbackId, payload1, payload2, payload3, payload4, null, 32, null);
    }

    public ProtobufTestServiceEcho4(String callbackId, byte[] payload1, byte[] payload2, byte[] payload3, byte[] payload4, BridgeCore bridgeCore) {
        this.callbackId = callbackId;
        this.payload1 = payload1;
        this.payload2 = payload2;
        this.payload3 = payload3;
        this.payload4 = payload4;
        this.bridgeCore = bridgeCore;
    }

    // Default-argument constructor: bit 32 of the mask selects the shared BridgeCore.
    public ProtobufTestServiceEcho4(String callbackId, byte[] payload1, byte[] payload2, byte[] payload3, byte[] payload4, BridgeCore bridgeCore, int mask, DefaultConstructorMarker marker) {
        // Only the mask bit decides the choice: with bit 32 clear, the bridgeCore argument is used
        // as given, even when it is null.
        this(callbackId, payload1, payload2, payload3, payload4, (mask & 32) != 0 ? BridgeCore.INSTANCE : bridgeCore);
    }

    public final void execute() throws InvalidProtocolBufferException {
        ProfanityWord profanityWord = null;
        // Payloads are parsed in order one to four; a malformed one throws
        // InvalidProtocolBufferException, which stops execute before echo4 runs.
        ProfanityWord npfObject = this.payload1 != null ? TransformKt.toNpfObject(com.jaldavan.npf.sdk.internal.bridge.protobuf.ProfanityWord.parseFrom(this.payload1)) : null;
        ProfanityWord npfObject2 = this.payload2 != null ? TransformKt.toNpfObject(com.jaldavan.npf.sdk.internal.bridge.protobuf.ProfanityWord.parseFrom(this.payload2)) : null;
        ProfanityWord npfObject3 = this.payload3 != null ? TransformKt.toNpfObject(com.jaldavan.npf.sdk.internal.bridge.protobuf.ProfanityWord.parseFrom(this.payload3)) : null;
        if (this.payload4 != null) {
            profanityWord = TransformKt.toNpfObject(com.jaldavan.npf.sdk.internal.bridge.protobuf.ProfanityWord.parseFrom(this.payload4));
        }
        CallbackDispatcher.echo4(npfObject, npfObject2, npfObject3, profanityWord, new Echo4Callback(this));
    }

    public final void onComplete(ProfanityWord profanityWord, ProfanityWord profanityWord2, ProfanityWord profanityWord3, ProfanityWord profanityWord4) {
        // Each of the four results is converted with toProtoObject unless it is null, which passes
        // through as null; all four are sent with callbackId.
        this.bridgeCore.executeCommand(this.callbackId, profanityWord != null ? TransformKt.toProtoObject(profanityWord) : null, profanityWord2 != null ? TransformKt.toProtoObject(profanityWord2) : null, profanityWord3 != null ? TransformKt.toProtoObject(profanityWord3) : null, profanityWord4 != null ? TransformKt.toProtoObject(profanityWord4) : null);
    }

    // Function reference to onComplete, handed to the dispatcher as its callback.
    final class Echo4Callback extends FunctionReference implements Function4 {
        Echo4Callback(ProtobufTestServiceEcho4 protobufTestServiceEcho4) {
            // Arity 4 matches Function4, and this instance becomes the receiver that
            // callOnComplete casts back to the outer class.
            super(4, protobufTestServiceEcho4);
        }

        @Override
        public final KDeclarationContainer getOwner() {
            return Reflection.getOrCreateKotlinClass(ProtobufTestServiceEcho4.class);
        }

        public final void callOnComplete(ProfanityWord profanityWord, ProfanityWord profanityWord2, ProfanityWord profanityWord3, ProfanityWord profanityWord4) {
            ((ProtobufTestServiceEcho4) this.receiver).onComplete(profanityWord, profanityWord2, profanityWord3, profanityWord4);
        }

        @Override
        public final String getName() {
            return "onComplete";
        }

        @Override
        public final String getSignature() {
            // JVM descriptor for onComplete with four ProfanityWord arguments and a void return;
            // it and getName must match onComplete exactly for reflection.
            return "onComplete(Lcom/jaldavan/npf/sdk/audit/ProfanityWord;Lcom/jaldavan/npf/sdk/audit/ProfanityWord;Lcom/jaldavan/npf/sdk/audit/ProfanityWord;Lcom/jaldavan/npf/sdk/audit/ProfanityWord;)V";
        }

        @Override
        public Object invoke(Object profanityWord, Object profanityWord2, Object profanityWord3, Object profanityWord4) {
            // Arguments are cast to ProfanityWord, so another type raises ClassCastException;
            // Unit.INSTANCE is returned because the callback yields nothing.
            callOnComplete((ProfanityWord) profanityWord, (ProfanityWord) profanityWord2, (ProfanityWord) profanityWord3, (ProfanityWord) profanityWord4);
            return Unit.INSTANCE;
        }
    }
}
