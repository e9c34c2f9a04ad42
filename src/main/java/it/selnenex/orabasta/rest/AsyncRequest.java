/*
 * Abstract Runnable base that the request classes here extend; it adds no members.
 */
package it.selnenex.orabasta.rest;

public abstract class AsyncRequest implements Runnable {

}
