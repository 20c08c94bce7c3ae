/*
 * Stand-in for libutil002, the protection runtime's native library that InfoApplication loads.
 * The runtime is not rebuilt here: this is an empty library, so that loading it succeeds.
 */
