/*
 * Computes a two-dimensional 8x8 forward discrete cosine transform. It first runs one 8-point
 * butterfly pass along every row of a copy of the input, then runs the same pass down every column
 * of that copy. The cosine weights come from the implemented DCT interface. The input array is
 * only read and is never written.
 */
package com.acme.timebox.ab.util.dct;

public class FDCT implements DCT {
    /*
     * Activate fast discrete cosine transform
     * algorithm for 8*8 
     */
    public static double[][] fDctTransform(double[][] input) {

        int i, j;
        double S07, S16, S25, S34, // intermediate sums and differences of the 8 points
                S0734, S1625, D07, D16, D25, D34, D0734, D1625;

        // Working copy of the input. The row pass writes its results in place, so the column pass
        // reads row-transformed values. The input needs at least 8 rows of 8 values, or indexing
        // throws ArrayIndexOutOfBoundsException.
        double[][] blk = new double[8][8];
        // initialize for next step
        for (i = 0; i < 8; i++)
            for (j = 0; j < 8; j++)
                blk[i][j] = input[i][j];

        // rows
        for (i = 0; i <= 7; i++) {
            // Symmetric pairs are folded first: the sums feed the even-indexed outputs and the
            // differences feed the odd-indexed outputs, which halves the multiplications.
            S07 = blk[i][0] + blk[i][7];
            S16 = blk[i][1] + blk[i][6];
            S25 = blk[i][2] + blk[i][5];
            S34 = blk[i][3] + blk[i][4];
            S0734 = S07 + S34;
            S1625 = S16 + S25;
            D07 = blk[i][0] - blk[i][7];
            D16 = blk[i][1] - blk[i][6];
            D25 = blk[i][2] - blk[i][5];
            D34 = blk[i][3] - blk[i][4];
            D0734 = S07 - S34;
            D1625 = S16 - S25;

            // Every output carries a factor of 0.5. For a row of eight 1s, S0734 + S1625 = 4 + 4 =
            // 8, so blk[i][0] = 0.5 * 0.7071 * 8, about 2.83, and all differences are zero, so the
            // other seven coefficients are 0.
            blk[i][0] = 0.5 * (C4 * (S0734 + S1625));
            blk[i][1] = 0.5 * (C1 * D07 + C3 * D16 + C5 * D25 + C7 * D34);
            blk[i][2] = 0.5 * (C2 * D0734 + C6 * D1625);
            blk[i][3] = 0.5 * (C3 * D07 - C7 * D16 - C1 * D25 - C5 * D34);
            blk[i][4] = 0.5 * (C4 * (S0734 - S1625));
            blk[i][5] = 0.5 * (C5 * D07 - C1 * D16 + C7 * D25 + C3 * D34);
            blk[i][6] = 0.5 * (C6 * D0734 - C2 * D1625);
            blk[i][7] = 0.5 * (C7 * D07 - C5 * D16 + C3 * D25 - C1 * D34);
        }
        // columns
        for (j = 0; j <= 7; j++) {
            // The same butterfly runs down each column. For an all-ones block, column 0 holds 2.83
            // in every row, so [0][0] becomes 0.5 * 0.7071 * (8 * 2.83), about 8.0, and every
            // other entry stays 0.
            S07 = blk[0][j] + blk[7][j];
            S16 = blk[1][j] + blk[6][j];
            S25 = blk[2][j] + blk[5][j];
            S34 = blk[3][j] + blk[4][j];
            S0734 = S07 + S34;
            S1625 = S16 + S25;
            D07 = blk[0][j] - blk[7][j];
            D16 = blk[1][j] - blk[6][j];
            D25 = blk[2][j] - blk[5][j];
            D34 = blk[3][j] - blk[4][j];
            D0734 = S07 - S34;
            D1625 = S16 - S25;

            blk[0][j] = 0.5 * (C4 * (S0734 + S1625));
            blk[1][j] = 0.5 * (C1 * D07 + C3 * D16 + C5 * D25 + C7 * D34);
            blk[2][j] = 0.5 * (C2 * D0734 + C6 * D1625);
            blk[3][j] = 0.5 * (C3 * D07 - C7 * D16 - C1 * D25 - C5 * D34);
            blk[4][j] = 0.5 * (C4 * (S0734 - S1625));
            blk[5][j] = 0.5 * (C5 * D07 - C1 * D16 + C7 * D25 + C3 * D34);
            blk[6][j] = 0.5 * (C6 * D0734 - C2 * D1625);
            blk[7][j] = 0.5 * (C7 * D07 - C5 * D16 + C3 * D25 - C1 * D34);
        }

        // After both passes the first index is the vertical frequency and the second is the
        // horizontal frequency.
        return blk;
    }
}
