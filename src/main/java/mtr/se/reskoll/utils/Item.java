/*
 * Lets list rows report whether they are section headers or ordinary entries.
 */
package mtr.se.reskoll.utils;

public interface Item 
{
    public boolean isSection();
}
