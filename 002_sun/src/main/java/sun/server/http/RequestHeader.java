/*
 * Pairs one request header's name and value as two empty MessageString buffers.
 */
package sun.server.http;

/*
 * A request header.
 */

class RequestHeader {

    MessageString name;
    MessageString value;

    RequestHeader() {
        name = new MessageString();
        value = new MessageString();
    }
}
