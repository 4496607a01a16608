/*
 * Declares an empty public class in the comms package, with no fields, methods or constructors.
 */
package net.belralia.client.comms;

public class PEPHTTPMarshaller
{
}
