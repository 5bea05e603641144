/*
 * Declares the client side of a central server. Each request method takes a one-method listener
 * interface, and the result comes back through that listener as a ResponseStatus plus any returned
 * data. The listener types are nested here, together with the FoundComputer holder returned by
 * find and the ResponseStatus and ContactStatus enums. The implementation also keeps an echo
 * status that callers can read and set; Network.setLogin sets it to OK after storing new
 * credentials.
 */
package com.renbezo.entities;

import java.util.List;

public interface IServer {
    public interface IVerifyListener {
        void handleVerify(ResponseStatus echoStatus);
    }
    public interface IEchoListener {
        void handleEcho(ResponseStatus status, String externalIp, long serverKey);
    }
    public interface ICheckPortListener {
        void handleCheckPort(ResponseStatus status, String msg);
    }
    public interface IFindUuidListener {
        void handleFindUuid(ResponseStatus status, String externalIp, int listeningPort);
    }
    public interface IFindListener {
        /**
         * One entry of the list passed to IFindListener.handleFind; it is a plain holder with
         * public mutable fields and no accessors.
         */
        public static class FoundComputer {
            public String userName;
            public String computerName;
            public String email;
            public String ip;
            public int port;
            public int udpPort;
            public String uuid;
        }
        void handleFind(ResponseStatus status, List<FoundComputer> computers);
    }
    public interface ILoginListener {
        void handleLogin(ResponseStatus status);
    }   
    public interface IInviteListener {
        void handleInvite(ResponseStatus status);
    }
    public interface IForgotPasswordListener {
        void handleForgotPassword(ResponseStatus status);
    }
    public interface IOauth2Listener {
        void handleOauth2Response(ResponseStatus status, String name, String key, String error);
    }
    public interface IVersionListener {
        void handleVersionResponse(ResponseStatus status, String version);
    }
    void echo(String uuid, String name, String computer, String key, int port, String internalIp, IEchoListener l);
    void register(String name, String password, String email, ILoginListener l);
    void changePassword(String userName, String oldPassword, String newPassword, ILoginListener l);
    void login(String name, String key, ILoginListener l);
    void verify(String myUuid, String uuid, String userName, String computerName, String ip, int port, long serverKey, IVerifyListener l);
    void checkPort(ICheckPortListener l);
    void find(String searchFor, IFindListener l);
    void findUuid(String uuidToFind, String userToFind, IFindUuidListener l);
    void invite(String friendNameOrEmail, IInviteListener l);
    void forgotPassword(String name, IForgotPasswordListener l);
    void getOauth2Response(String uuid, IOauth2Listener l);
    void getVersion(String packageName, IVersionListener l);
    /**
     * Outcome codes passed to every listener callback declared in this interface; nested enums are
     * implicitly static.
     */
    public enum ResponseStatus {
        OK,
        ERROR,
        BAD_REQUEST,
        NOT_FOUND,
        NOT_AUTHORIZED,
        CONFLICT,
        CREATED;
    }
    public enum ContactStatus {
        Pending,
        Accepted,
        Ignored
    }
    /**
     * The echo status is both read and written through the interface, so it is state kept by the
     * implementation rather than a per-call result.
     */
    ResponseStatus getEchoStatus();
    void setEchoStatus(ResponseStatus state);    
}
