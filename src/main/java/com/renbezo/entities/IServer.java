package com.renbezo.entities;

import java.util.List;

public interface IServer {
    public interface IVerifyListener {
        void handleVerify(ResponseStatus echoStatus);
    }
    public interface IEchoListener {
        void handleEcho(ResponseStatus status, String externalIp, long internalIp);
    }
    public interface ICheckPortListener {
        void handleCheckPort(ResponseStatus status, String externalUserIp);
    }
    public interface IFindUuidListener {
        void handleFindUuid(ResponseStatus status, String externalIp, int listeningPort);
    }
    public interface IFindListener {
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
    public interface IOath2Listener {
        void handleOauth2Response(ResponseStatus status, String oath2Token, String oauth2ClientSecret, String userName);
    }
    public interface IVersionListener {
        void handleVersionResponse(ResponseStatus status, String version);
    }
    void echo(String userName, String computerName, String externalIp, String uuid, int listeningPort, String sharedDirectory, IEchoListener l);
    void register(String userName, String computerName, String password, ILoginListener l);
    void changePassword(String userName, String oldPassword, String newPassword, ILoginListener l);
    void login(String userName, String password, ILoginListener l);
    void verify(String email, String userName, String uuid, String computer, String ip, int port, long size, IVerifyListener l);
    void checkPort(ICheckPortListener l);
    void find(String searchFor, IFindListener l);
    void findUuid(String firstName, String lastName, IFindUuidListener l);
    void invite(String friendNameOrEmail, IInviteListener l);
    void forgotPassword(String friendNameOrEmail, IForgotPasswordListener l);
    void getOauth2Response(String oath2Token, IOath2Listener l);
    void getVersion(String friendNameOrEmail, IVersionListener l);
    public enum ResponseStatus {
        OK,
        ERROR,
        BAD_REQUEST,
        NOT_FOUND,
        NOT_AUTHORIZED,
        CONFLICT,
        CREATED;
    }
    public enum ContantStatus {
        Pending,
        Accepted,
        Ignored
    }
    ResponseStatus getEchoStatus();
    void setEchoStatus(ResponseStatus state);    
}
