/*
 * Relays one three-argument echo call. execute decodes up to three protobuf payloads into
 * ProfanityWord objects, in payload order, and hands them to CallbackDispatcher.echo3 with an
 * Echo3Callback bound to this instance. When that callback is invoked it forwards to onComplete,
 * which re-encodes the three results and passes them, with callbackId, to
 * bridgeCore.executeCommand. The order of arguments is kept at every step, so the first payload
 * comes back as the first result sent to the bridge.
 */
package com.jaldavan.npf.sdk.internal.bridge.unity;

import com.google.protobuf.InvalidProtocolBufferException;
import com.jaldavan.npf.sdk.audit.ProfanityWord;
import com.jaldavan.npf.sdk.core.test.echo.CallbackDispatcher;
import com.jaldavan.npf.sdk.internal.bridge.model.TransformKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.FunctionReference;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KDeclarationContainer;

public final class ProtobufTestServiceEcho3 {
    private final String callbackId;
    /**
     * Serialized protobuf ProfanityWord messages; each may be null, which becomes a null argument
     * to echo3 rather than an empty message.
     */
    private final byte[] payload1;
    private final byte[] payload2;
    private final byte[] payload3;
    private final BridgeCore bridgeCore;

    public ProtobufTestServiceEcho3(String callbackId, byte[] payload1, byte[] payload2, byte[] payload3) {
        // Passing null with mask 16 makes the next constructor find (16 & 16) != 0, so
        // BridgeCore.INSTANCE replaces the null.
        this(callbackId, payload1, payload2, payload3, null, 16, null);
    }

    public ProtobufTestServiceEcho3(String callbackId, byte[] payload1, byte[] payload2, byte[] payload3, BridgeCore bridgeCore) {
        this.callbackId = callbackId;
        this.payload1 = payload1;
        this.payload2 = payload2;
        this.payload3 = payload3;
        this.bridgeCore = bridgeCore;
    }

    // Default-argument constructor: bit 16 of the mask selects the shared BridgeCore.
    public ProtobufTestServiceEcho3(String callbackId, byte[] payload1, byte[] payload2, byte[] payload3, BridgeCore bridgeCore, int mask, DefaultConstructorMarker marker) {
        this(callbackId, payload1, payload2, payload3, (mask & 16) != 0 ? BridgeCore.INSTANCE : bridgeCore);
    }

    public final void execute() throws InvalidProtocolBufferException {
        ProfanityWord profanityWord = null;
        // Parsing runs payload1, then payload2, then payload3; if any of them is malformed,
        // InvalidProtocolBufferException leaves execute and echo3 is never called.
        ProfanityWord npfObject = this.payload1 != null ? TransformKt.toNpfObject(com.jaldavan.npf.sdk.internal.bridge.protobuf.ProfanityWord.parseFrom(this.payload1)) : null;
        ProfanityWord npfObject2 = this.payload2 != null ? TransformKt.toNpfObject(com.jaldavan.npf.sdk.internal.bridge.protobuf.ProfanityWord.parseFrom(this.payload2)) : null;
        if (this.payload3 != null) {
            profanityWord = TransformKt.toNpfObject(com.jaldavan.npf.sdk.internal.bridge.protobuf.ProfanityWord.parseFrom(this.payload3));
        }
        CallbackDispatcher.echo3(npfObject, npfObject2, profanityWord, new Echo3Callback(this));
    }

    public final void onComplete(ProfanityWord profanityWord, ProfanityWord profanityWord2, ProfanityWord profanityWord3) {
        // Null results pass through as null, and non-null ones are converted with toProtoObject;
        // callbackId identifies which pending call these three values answer.
        this.bridgeCore.executeCommand(this.callbackId, profanityWord != null ? TransformKt.toProtoObject(profanityWord) : null, profanityWord2 != null ? TransformKt.toProtoObject(profanityWord2) : null, profanityWord3 != null ? TransformKt.toProtoObject(profanityWord3) : null);
    }

    // Function reference to onComplete, handed to the dispatcher as its callback.
    final class Echo3Callback extends FunctionReference implements Function3 {
        Echo3Callback(ProtobufTestServiceEcho3 protobufTestServiceEcho3) {
            // Arity 3 matches Function3, and this instance is stored as the receiver later cast
            // back in callOnComplete.
            super(3, protobufTestServiceEcho3);
        }

        @Override
        public final KDeclarationContainer getOwner() {
            return Reflection.getOrCreateKotlinClass(ProtobufTestServiceEcho3.class);
        }

        public final void callOnComplete(ProfanityWord profanityWord, ProfanityWord profanityWord2, ProfanityWord profanityWord3) {
            ((ProtobufTestServiceEcho3) this.receiver).onComplete(profanityWord, profanityWord2, profanityWord3);
        }

        @Override
        public final String getName() {
            return "onComplete";
        }

        @Override
        public final String getSignature() {
            // Reflection descriptor of onComplete taking three ProfanityWord arguments and
            // returning void; keep it in step with getName and with onComplete's parameters.
            return "onComplete(Lcom/jaldavan/npf/sdk/audit/ProfanityWord;Lcom/jaldavan/npf/sdk/audit/ProfanityWord;Lcom/jaldavan/npf/sdk/audit/ProfanityWord;)V";
        }

        @Override
        public Object invoke(Object profanityWord, Object profanityWord2, Object profanityWord3) {
            // Each argument is cast to ProfanityWord, so a value of another type raises
            // ClassCastException; Unit.INSTANCE is returned because the callback has no result.
            callOnComplete((ProfanityWord) profanityWord, (ProfanityWord) profanityWord2, (ProfanityWord) profanityWord3);
            return Unit.INSTANCE;
        }
    }
}
