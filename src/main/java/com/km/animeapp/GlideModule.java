package com.km.animeapp;

import u3.a_2;

/**
 * Declares no members of its own. All behaviour is inherited from a_2.
 */
public final class GlideModule extends a_2 {
}
