package app.callchannel;

import android.content.Context;

import app.tokens.TokenStore;

public final class TokenSaveTask implements Runnable {
    public final Context context;
    public final String token;
    public final int opcode;

    public TokenSaveTask(int opcode, Context context, String token) {
        this.opcode = opcode;
        this.context = context;
        this.token = token;
    }

    @Override
    public final void run() {
        switch (this.opcode) {
            case 0:
                TokenStore.saveToken(this.context, this.token);
                return;
            default:
                TokenStore.saveToken(this.context, this.token);
                return;
        }
    }
}
