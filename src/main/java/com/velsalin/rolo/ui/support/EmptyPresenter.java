package com.velsalin.rolo.ui.support;

/**
 * A presenter of a profile card that reacts to nothing: the profile adapter keeps one for cards
 * without actions.
 */
public interface EmptyPresenter {
}
