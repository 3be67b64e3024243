/*
 * Random permutation helper for six-slot orders.
 */
package com.dalrevan.FairyTaleGEM_Lite;

import java.util.Random;

final class Shuffler {

	static Random random = new Random();
	int[] values = new int[100];
	/**
	 * Fisher-Yates shuffle over the first six slots, so order needs a length of at least 6.
	 */
	static void shuffle(int[] order) {
		for (int i = 5; i >= 0; i--) {
			order[i] = i;
		}

		for (int i = 5; i > 0; i--) {
			// Masking the sign bit keeps the index non-negative.
			int j = (random.nextInt() & Integer.MAX_VALUE) % (i + 1);
			// Needed because the add-subtract swap applied to a single slot would zero it.
			if (i != j) {
				order[i] += order[j];
				order[j] = order[i] - order[j];
				order[i] -= order[j];
			}
		}
	}

}
