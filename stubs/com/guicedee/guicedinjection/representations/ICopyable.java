// Stand-in for GuicedEE's ICopyable (not served), written from this project's callers: a marker, no method is called.
package com.guicedee.guicedinjection.representations;

public interface ICopyable<J>
{
}
