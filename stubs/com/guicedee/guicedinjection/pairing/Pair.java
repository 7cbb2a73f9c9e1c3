// Stand-in for GuicedEE's Pair (not served), written from this project's callers.
package com.guicedee.guicedinjection.pairing;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import java.io.Serializable;

@Getter
@Setter
@Accessors(chain = true)
public class Pair<K, V> implements Serializable
{
	private K key;
	private V value;
}
