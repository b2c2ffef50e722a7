// Stand-in for com.github.florent37:viewanimator, which the registry does not serve: the start and
// stop callbacks of an animation.
package com.github.florent37.viewanimator;

public interface AnimationListener {
    interface Start {
        void onStart();
    }

    interface Stop {
        void onStop();
    }
}
