package com.fenvabex.modules;

/**
 * The more-games module, always registered by MyApplication.
 */
public class MoreGameModule implements IModule {
}
