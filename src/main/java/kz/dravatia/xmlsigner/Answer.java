/*
 * Mutable result holder with public status, error text and data fields.
 */
package kz.dravatia.xmlsigner;

class Answer {

    public Answer() {
    }
    /**
     * Status starts at 1 unless a caller assigns another value.
     */
    public Integer status = 1;
    public String error = "";
    public String data = "";
}
