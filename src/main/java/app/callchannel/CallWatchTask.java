package app.callchannel;

import app.callwatch.tasks.WatchUpdateTask;

import com.example.na_svyazi_mobile.CallWatchService;

public final class CallWatchTask implements Runnable {
    public final int opcode;
    public final CallWatchService service;

    public CallWatchTask(CallWatchService service, int opcode) {
        this.opcode = opcode;
        this.service = service;
    }

    // 0 and default: start a poll unless one is running; 1: poll on a worker thread; 2: poll failed, retry later
    @Override
    public final void run() {
        switch (this.opcode) {
            case 0:
                CallWatchService service2 = this.service;
                if (!service2.destroyed && !service2.active) {
                    service2.active = true;
                    new Thread(new CallWatchTask(service2, 1)).start();
                }
                return;
            case 1: {
                CallWatchService handler = this.service;
                try {
                    WatchSnapshot snapshot = handler.pollState();
                    handler.handler.post(new WatchUpdateTask(10, handler, snapshot));
                } catch (Exception e) {
                    handler.handler.post(new CallWatchTask(handler, 2));
                }
                return;
            }
            case 2: {
                CallWatchService handler = this.service;
                handler.active = false;
                handler.cancelNotifications();
                if (!handler.destroyed) {
                    handler.handler.postDelayed(new CallWatchTask(handler, 3), 4000);
                }
                return;
            }
            default:
                CallWatchService service = this.service;
                if (!service.destroyed && !service.active) {
                    service.active = true;
                    new Thread(new CallWatchTask(service, 1)).start();
                }
                return;
        }
    }
}
