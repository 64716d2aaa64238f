/*
 * Relays one two-argument echo call. execute decodes two optional protobuf payloads into
 * ProfanityWord objects and passes them to CallbackDispatcher.echo2, together with an
 * Echo2Callback bound to this instance. When that callback is invoked it forwards to onComplete,
 * which re-encodes both results and sends them to bridgeCore.executeCommand under callbackId, so
 * no reply reaches the bridge before execute has run.
 */
package com.jaldavan.npf.sdk.internal.bridge.unity;

import com.google.protobuf.InvalidProtocolBufferException;
import com.jaldavan.npf.sdk.audit.ProfanityWord;
import com.jaldavan.npf.sdk.core.test.echo.CallbackDispatcher;
import com.jaldavan.npf.sdk.internal.bridge.model.TransformKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.FunctionReference;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KDeclarationContainer;

public final class ProtobufTestServiceEcho2 {
    private final String callbackId;
    private final byte[] payload1;
    private final byte[] payload2;
    private final BridgeCore bridgeCore;

    public ProtobufTestServiceEcho2(String callbackId, byte[] payload1, byte[] payload2) {
        // With null and mask 8, the next constructor evaluates (8 & 8) != 0 as true, so this
        // instance uses BridgeCore.INSTANCE.
        this(callbackId, payload1, payload2, null, 8, null);
    }

    public ProtobufTestServiceEcho2(String callbackId, byte[] payload1, byte[] payload2, BridgeCore bridgeCore) {
        this.callbackId = callbackId;
        this.payload1 = payload1;
        this.payload2 = payload2;
        this.bridgeCore = bridgeCore;
    }

    // Default-argument constructor: bit 8 of the mask selects the shared BridgeCore.
    public ProtobufTestServiceEcho2(String callbackId, byte[] payload1, byte[] payload2, BridgeCore bridgeCore, int mask, DefaultConstructorMarker marker) {
        this(callbackId, payload1, payload2, (mask & 8) != 0 ? BridgeCore.INSTANCE : bridgeCore);
    }

    public final void execute() throws InvalidProtocolBufferException {
        ProfanityWord profanityWord = null;
        // A null payload skips parsing and yields a null argument. Malformed bytes make parseFrom
        // throw InvalidProtocolBufferException before the dispatcher is called.
        ProfanityWord npfObject = this.payload1 != null ? TransformKt.toNpfObject(com.jaldavan.npf.sdk.internal.bridge.protobuf.ProfanityWord.parseFrom(this.payload1)) : null;
        if (this.payload2 != null) {
            profanityWord = TransformKt.toNpfObject(com.jaldavan.npf.sdk.internal.bridge.protobuf.ProfanityWord.parseFrom(this.payload2));
        }
        CallbackDispatcher.echo2(npfObject, profanityWord, new Echo2Callback(this));
    }

    /**
     * Each non-null result is converted with toProtoObject and each null stays null; both go out
     * tagged with the callbackId given at construction.
     */
    public final void onComplete(ProfanityWord profanityWord, ProfanityWord profanityWord2) {
        this.bridgeCore.executeCommand(this.callbackId, profanityWord != null ? TransformKt.toProtoObject(profanityWord) : null, profanityWord2 != null ? TransformKt.toProtoObject(profanityWord2) : null);
    }

    // Function reference to onComplete, handed to the dispatcher as its callback.
    final class Echo2Callback extends FunctionReference implements Function2 {
        Echo2Callback(ProtobufTestServiceEcho2 protobufTestServiceEcho2) {
            // Arity 2 matches Function2, and this instance is kept as the receiver that
            // callOnComplete casts back to the outer class.
            super(2, protobufTestServiceEcho2);
        }

        @Override
        public final KDeclarationContainer getOwner() {
            return Reflection.getOrCreateKotlinClass(ProtobufTestServiceEcho2.class);
        }

        public final void callOnComplete(ProfanityWord profanityWord, ProfanityWord profanityWord2) {
            ((ProtobufTestServiceEcho2) this.receiver).onComplete(profanityWord, profanityWord2);
        }

        @Override
        public final String getName() {
            return "onComplete";
        }

        @Override
        public final String getSignature() {
            // getName and this JVM descriptor describe onComplete for Kotlin reflection, so they
            // must follow any change to its name or parameter types.
            return "onComplete(Lcom/jaldavan/npf/sdk/audit/ProfanityWord;Lcom/jaldavan/npf/sdk/audit/ProfanityWord;)V";
        }

        @Override
        public Object invoke(Object profanityWord, Object profanityWord2) {
            // Arguments are cast to ProfanityWord, so any other type fails with
            // ClassCastException; Unit is returned because the callback produces no value.
            callOnComplete((ProfanityWord) profanityWord, (ProfanityWord) profanityWord2);
            return Unit.INSTANCE;
        }
    }
}
