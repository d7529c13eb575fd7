// Stand-in for the Firebase Messaging SDK's token store: keeps this app's push token in the process.
package storage;

public final class Store {
    private String token;

    public synchronized String getToken() {
        return token;
    }

    public synchronized void setToken(String token) {
        this.token = token;
    }
}
