// Stand-in for the TourGuide library (tourguide.tourguide, step-by-step UI tours), which no registry here serves:
// a tour of several steps shown one after another.
package tourguide.tourguide;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Sequence {

    /**
     * How a step is left: Overlay advances on a click of the overlay, OverlayListener hands the
     * click to the step's overlay listener, which calls next() itself.
     */
    public enum ContinueMethod {
        Overlay,
        OverlayListener
    }

    final List<ChainTourGuide> steps;
    final ContinueMethod continueMethod;
    final Pointer defaultPointer;

    private Sequence(SequenceBuilder builder) {
        steps = builder.steps;
        continueMethod = builder.continueMethod;
        defaultPointer = builder.defaultPointer;
    }

    public static class SequenceBuilder {
        private final List<ChainTourGuide> steps = new ArrayList<>();
        private ContinueMethod continueMethod = ContinueMethod.Overlay;
        private Pointer defaultPointer;

        public SequenceBuilder add(ChainTourGuide... guides) {
            steps.addAll(Arrays.asList(guides));
            return this;
        }

        public SequenceBuilder setDefaultPointer(Pointer pointer) {
            this.defaultPointer = pointer;
            return this;
        }

        public SequenceBuilder setContinueMethod(ContinueMethod continueMethod) {
            this.continueMethod = continueMethod;
            return this;
        }

        public Sequence build() {
            return new Sequence(this);
        }
    }
}
