/*
 * Transport that CommsSys builds by class name, initialises, connects, and later stops or shuts
 * down.
 */
package net.belralia.client.comms;

public interface ICommsSocket {

    public void initialise(CommsSys commsSys, String host, int port, int priority);

    public void transmit(byte[] bytes, int count);

    public void connect();

    public void shutDown();

    public void stop();
}
