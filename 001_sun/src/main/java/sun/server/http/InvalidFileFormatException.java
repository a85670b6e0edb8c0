/*
 * Checked exception for a malformed map file; parseMapFile shows its message as an error page.
 */
package sun.server.http;

class InvalidFileFormatException extends Exception 
    {
    InvalidFileFormatException() {super();}
    InvalidFileFormatException(String s) {super(s);}
    }
