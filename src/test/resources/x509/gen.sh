#!/bin/sh
# Makes the X.509 test data (OpenSSL 3.0): SHA-1 signatures, as AlgorithmIdentifier knows no SHA-2.
set -e
L="-provider legacy -provider default"
openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:1024 -out ca.key
openssl req -x509 -new -key ca.key -sha1 -days 7300 -set_serial 1 -subj "/C=DE/O=Zalmerix Test/CN=Test CA" \
  -addext "basicConstraints=critical,CA:TRUE,pathlen:1" -addext "keyUsage=critical,keyCertSign,cRLSign" -out ca.pem
openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:1024 -out leaf.p8.key
printf "basicConstraints=critical,CA:FALSE\nkeyUsage=critical,digitalSignature,keyEncipherment\n" > leaf.ext
openssl req -new -key leaf.p8.key -subj "/C=DE/O=Zalmerix Test/CN=localhost" -out leaf.csr
openssl x509 -req -in leaf.csr -CA ca.pem -CAkey ca.key -sha1 -days 3650 -set_serial 4660 -extfile leaf.ext -out leaf.pem
cat leaf.pem ca.pem > chain.pem
openssl x509 -in leaf.pem -outform DER -out leaf.der
openssl crl2pkcs7 -nocrl -certfile chain.pem -outform DER -out chain.p7b
openssl pkey -in leaf.p8.key -traditional -out leaf.rsa.key
openssl pkcs8 -topk8 -v1 PBE-MD5-DES $L -in leaf.p8.key -passout pass:secret -out leaf.enc.key
openssl genpkey -genparam -algorithm DSA -pkeyopt dsa_paramgen_bits:1024 -pkeyopt dsa_paramgen_q_bits:160 -out dsa.param
openssl genpkey -paramfile dsa.param -out dsa.p8
openssl pkey -in dsa.p8 -traditional -out dsa.key
openssl req -x509 -new -key dsa.key -sha1 -days 3650 -set_serial 2 -subj "/CN=DSA Test" -out dsa.pem
openssl ecparam -name sect163k1 -genkey -noout -out ec.key
openssl req -x509 -new -key ec.key -sha1 -days 3650 -set_serial 3 -subj "/CN=EC Test" -out ec.pem
cat dsa.pem ec.pem > dsa-ec.pem
openssl crl2pkcs7 -nocrl -certfile dsa-ec.pem -outform DER -out dsa-ec.p7b
rm -f dsa-ec.pem ca.key ca.pem leaf.pem leaf.ext leaf.csr dsa.param dsa.p8 ca.srl
