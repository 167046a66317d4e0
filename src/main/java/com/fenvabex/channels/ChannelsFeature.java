package com.fenvabex.channels;

import java.util.HashMap;

/**
 * The game's feature switches, switch name to on or off, as assets/game_switch.json gives them.
 */
public class ChannelsFeature extends HashMap<String, Boolean> {
}
