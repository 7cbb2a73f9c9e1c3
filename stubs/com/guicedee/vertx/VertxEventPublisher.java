// Stand-in for GuicedEE's VertxEventPublisher (not served), written from this project's callers.
package com.guicedee.vertx;

import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.MessageCodec;

/**
 * Publishes bodies to one address, by reference (local pass-through codec); no consumer means no delivery, no error.
 * GuiceContext binds one for each {@code @Inject @Named("address") VertxEventPublisher<T>} field.
 */
public class VertxEventPublisher<T>
{
	/**
	 * The name of the pass-through codec that GuiceContext registers on the event bus.
	 */
	public static final String CODEC_NAME = "guiced-local-reference";

	private final Vertx vertx;
	private final String address;

	public VertxEventPublisher(Vertx vertx, String address)
	{
		this.vertx = vertx;
		this.address = address;
	}

	public void publish(T body)
	{
		vertx.eventBus()
		     .publish(address, body, new DeliveryOptions().setCodecName(CODEC_NAME));
	}

	/**
	 * Hands the same object to local consumers; there is no wire form.
	 */
	public static class LocalCodec implements MessageCodec<Object, Object>
	{
		@Override
		public void encodeToWire(Buffer buffer, Object o)
		{
			throw new UnsupportedOperationException("Local delivery only");
		}

		@Override
		public Object decodeFromWire(int pos, Buffer buffer)
		{
			throw new UnsupportedOperationException("Local delivery only");
		}

		@Override
		public Object transform(Object o)
		{
			return o;
		}

		@Override
		public String name()
		{
			return CODEC_NAME;
		}

		@Override
		public byte systemCodecID()
		{
			return -1;
		}
	}
}
