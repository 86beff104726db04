package app.vpn;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlinx.coroutines.CoroutineScope;

import kotlin.Unit;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.functions.Function2;

import kotlin.ResultKt;

public final class ReplyBridgeErrorAltSuspend extends SuspendLambda implements Function2<Object, Object, Object> {

    public final CodedException e;

    public final MethodChannel.Result result;

    public ReplyBridgeErrorAltSuspend(MethodChannel.Result result, CodedException codedException, Continuation continuation) {
        super(2, continuation);
        this.result = result;
        this.e = codedException;
    }

    @Override // lambdas.SuspendLambda
    public final Continuation create(Object obj, Continuation continuation) {
        return new ReplyBridgeErrorAltSuspend(this.result, this.e, continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object scope, Object continuation) {
        return ((ReplyBridgeErrorAltSuspend) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override // lambdas.SuspendLambda
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        MethodChannel.Result result = this.result;
        CodedException codedException = this.e;
        result.error(String.valueOf(codedException.code), codedException.getMessage(), null);
        return Unit.INSTANCE;
    }
}
