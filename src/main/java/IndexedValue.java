// A small structure to hold the value and index

final class IndexedValue {

    int index;
    Object value;

    /**
     * Pairs a value with its position so both travel together.
     */
    IndexedValue(final int index, final Object value) {
        this.index = index;
        this.value = value;
    }
}
