// Stand-in for the SolreVex host program: written from how the cloud connectivity plug-in calls it.
package com.solrevex.example;

import com.solrevex.example.table.ExampleTable;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A data table seen through a set of attributes.
 */
public class ExampleSet implements Iterable<Example> {

	private final ExampleTable table;
	private final Attributes attributes;

	public ExampleSet(ExampleTable table, Attributes attributes) {
		this.table = table;
		this.attributes = attributes;
	}

	public Attributes getAttributes() {
		return attributes;
	}

	public ExampleTable getExampleTable() {
		return table;
	}

	public int size() {
		return table.size();
	}

	@Override
	public Iterator<Example> iterator() {
		return new Iterator<Example>() {
			private int row;

			@Override
			public boolean hasNext() {
				return row < table.size();
			}

			@Override
			public Example next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				return new Example(table, row++);
			}
		};
	}
}
