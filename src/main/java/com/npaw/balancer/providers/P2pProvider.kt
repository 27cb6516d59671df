package com.npaw.balancer.providers

/** A peer-to-peer provider; only the P2P add-on brings them. */
abstract class P2pProvider(name: String) : Provider(name)
