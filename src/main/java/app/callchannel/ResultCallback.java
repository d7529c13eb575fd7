package app.callchannel;

import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import switcher.Listener;
import switcher.Switcher;

public final class ResultCallback implements Function1 {
    public final Object payload;
    public final int opcode;

    public ResultCallback(int opcode, Object payload) {
        this.opcode = opcode;
        this.payload = payload;
    }

    // 0: store and register a new push token; otherwise: activate or deactivate the switcher
    @Override
    public final Object invoke(Object obj) {
        switch (this.opcode) {
            case 0:
                String token = (String) obj;
                if (token == null || StringsKt.isBlank(token)) {
                    return Unit.INSTANCE;
                }
                Context context = (Context) this.payload;
                context.getSharedPreferences("na_svyazi_call_watch", Context.MODE_PRIVATE).edit().putString("fcm_token", token).apply();
                new Thread(new TokenSaveTask(1, context, token)).start();
                return Unit.INSTANCE;
            default:
                Switcher owner = (Switcher) this.payload;
                if (((Boolean) obj).booleanValue()) {
                    Listener listener = owner.listener;
                    if (listener != null) {
                        listener.onActivated();
                    }
                } else {
                    owner.deactivate();
                }
                return Unit.INSTANCE;
        }
    }
}
