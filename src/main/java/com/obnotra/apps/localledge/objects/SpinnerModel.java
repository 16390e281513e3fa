/*
 * Holds one spinner entry, a ledge type label and a drawable resource id, with the id starting as
 * lock_public.
 */
package com.obnotra.apps.localledge.objects;

import com.obnotra.apps.localledge.R;

public class SpinnerModel
{
    private String ledgeType = "";
    private int typeImage;
    //for constructor
    public SpinnerModel()
    {
        super();
        typeImage = R.drawable.lock_public;
    }

    //setter and getter
    public void setLedgeType(String ledgeType) {this.ledgeType = ledgeType;}
    /**
     * Because it takes an Integer, a null argument throws NullPointerException when unboxed into
     * the int field.
     */
    public void setTypeImage(Integer imgResource) {this.typeImage = imgResource;}

    public String getLedgeType() {return ledgeType;}
    public Integer getTypeImage() {return typeImage;}
}
