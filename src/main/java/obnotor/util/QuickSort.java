/*
 * Sorts arrays and Vectors in place, ordered by a caller-supplied Compare that returns a negative,
 * zero or positive result like a comparator. Both versions run the same partition, and neither is
 * stable.
 */
package obnotor.util;

import java.util.Vector;

public class QuickSort
{
    public interface Compare
    {
	int compare(Object i, Object j);
    }

    public static void sort(Object [] values, Compare compare)
    {
	sort(values, 0, values.length-1, compare);
    }

    public static void sort(Object [] values, int first, int last,
			    Compare compare)
    {
	int f=first, l=last;

	if (last > first) {
	    // The middle element is the pivot. f and l scan inward and swap elements that sit on the
	    // wrong side, and the bounds on f and l keep each scan inside first..last.
	    Object pivot = values[(first+last)/2];
	    
	    while (f <= l) {
		while (f < last && compare.compare(values[f], pivot) < 0)
		    f++;
		
		while (l > first && compare.compare(values[l], pivot) > 0)
		    l--;
		
		if (f <= l) {
		    Object temp = values[f];
		    values[f++] = values[l];
		    values[l--] = temp;
		}
	    }
	    
	    // When the loop ends l is below f, so the two ranges passed to the recursive calls do not
	    // overlap.
	    if (first<l)
		sort(values, first, l, compare);
	    
	    if (f<last)
		sort(values, f, last, compare);
	}
    }

    public static void sort(Vector values, Compare compare)
    {
	sort(values, 0, values.size()-1, compare);
    }

    public static void sort(Vector values, int first, int last,
			    Compare compare)
    {
	int f=first, l=last;

	if (last > first) {
	    Object pivot = values.get((first+last)/2);
	    
	    while (f <= l) {
		while (f < last && compare.compare(values.get(f), pivot) < 0)
		    f++;
		
		while (l > first && compare.compare(values.get(l), pivot) > 0)
		    l--;
		
		if (f <= l) {
		    Object temp = values.get(f);
		    values.set(f++, values.get(l));
		    values.set(l--, temp);
		}
	    }
	    
	    if (first<l)
		sort(values, first, l, compare);
	    
	    if (f<last)
		sort(values, f, last, compare);
	}
    }
}
