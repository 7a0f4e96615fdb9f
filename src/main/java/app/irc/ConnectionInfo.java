/*
 * Exposes whether a connection is open and ready, and its channel session.
 */
package app.irc;

interface ConnectionInfo {

    boolean isOpen();

    Channel getSession();

    boolean isReady();
}
