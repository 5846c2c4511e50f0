/** Stand-ins for the servers and devices that quarivia talks to; each file says what it stands in for. */
package stubs;
