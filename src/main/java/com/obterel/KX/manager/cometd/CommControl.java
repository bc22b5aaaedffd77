/*
 * Initializer of the channels the ChannelPublisher creates: they stay open while no client is
 * subscribed, so that publishing never finds a channel removed.
 */
package com.obterel.KX.manager.cometd;

import org.cometd.bayeux.server.ConfigurableServerChannel;

public class CommControl implements ConfigurableServerChannel.Initializer {
	/** Created by the publisher for each of its channels. */
	public CommControl(ChannelPublisher publisher) {
	}

	public void configureChannel(ConfigurableServerChannel channel) {
		channel.setPersistent(true);
	}
}
